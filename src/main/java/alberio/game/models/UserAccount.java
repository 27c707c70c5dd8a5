/*
 * Holds an account id, secret and url with plain accessors. CurrentUser creates one empty, so id
 * reads 0 and the strings read null until they are set.
 */
package alberio.game.models;

/**
 * The payment provider's account (freeKassa) that signs top-up URLs.
 */
public class UserAccount {
    private int id;
    private String secret;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
