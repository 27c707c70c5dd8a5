package alberio.game.app;

import org.json.JSONObject;

public class JsonBodies {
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

    public static String rateUserIdJson(long rateUserId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("RateUserId", rateUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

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

    public static String rateJson(long rateId, int nmb) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rateId", rateId);
            obj.put("number", nmb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String loginJson(String l, String p) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Login", l);
            obj.put("Password", p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static String registerJson(String nkn, String l, String p) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Nickname", nkn);
            obj.put("Login", l);
            obj.put("Password", p);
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

    public static String rateUserJson(long userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("rateUserId", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
