/*
 * Holds one promo action for both its list row and its detail screen. ActionListAdapter shows the
 * title and seconds and opens the detail by id. ActionInfoAdapter shows the participants and uses
 * state 2 to reveal each participant's giveMoney. The start, finish, description, image and table
 * fields are stored with no logic here.
 */
package alberio.game.models;

import java.util.ArrayList;
import java.util.List;

public class PromoAction {
    private long id;
    private String title;
    /**
     * A long here, narrowed to int when ActionListAdapter formats it.
     */
    private long seconds;
    private int state;
    private String start;
    private String finish;
    private String description;
    private String imageUrl;
    private boolean hasTable;
    private String headerName;
    /**
     * Created once and never reassigned, so getParticipants never returns null. Callers fill it
     * through the returned list.
     */
    private List<ActionParticipant> participants = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean hasTable() {
        return hasTable;
    }

    public void setHasTable(boolean hasTable) {
        this.hasTable = hasTable;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public List<ActionParticipant> getParticipants() {
        return participants;
    }
}
