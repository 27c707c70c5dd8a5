/*
 * Builds the small JSON request bodies sent through ApiClient.post, one static method per request
 * shape, each returning the object's string form. Key case differs between methods and must match
 * exactly what the server expects, such as "Login" here against "login" in the server's user info.
 * If filling the object throws, the exception is printed and the partly built object is still
 * returned.
 */
package alberio.game.app;

import org.json.JSONObject;

public class JsonBodies {
    /**
     * The name and id come from the current session, so call this after authenticate has filled
     * it; the email, phone and description are fixed literals.
     */
    public static String chatInfoJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("client_name",App.currentUser.session.getNickname());
            obj.put("client_id",App.currentUser.session.getUserId());
            obj.put("email","exemple@mail.com");
            obj.put("phone", "+99292*******");
            obj.put("description", "Chat from Arida");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String richyIdJson(int richyId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("richyId", richyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Sends the same value as rateUserJson but under the key "RateUserId" with a capital R, so the
     * two are not interchangeable.
     */
    public static String rateUserIdJson(long rateUserId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("RateUserId", rateUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * dataUser is sent as given; passing null makes JSONObject.put drop the key, so the field is
     * left out of the body.
     */
    public static String transferJson(long transferAccountId, double amount, String dataUser) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("transferAccountId", transferAccountId);
            obj.put("amount", amount);
            obj.put("dataUser", dataUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String rateJson(long rateId, int number) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rateId", rateId);
            obj.put("number", number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * The Login and Password keys start with capitals, as in registerJson, which adds Nickname.
     */
    public static String loginJson(String login, String password) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Login", login);
            obj.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String registerJson(String nickname, String login, String password) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Nickname", nickname);
            obj.put("Login", login);
            obj.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String actionJson(long id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("actionId", id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String rateUserJson(long rateUserId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rateUserId", rateUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
