// Stand-in lab-notebook server (stubs/server): the account area of /api/v1/ — login, user info,
// two-factor approval (TOTP, RFC 6238), push-token registration, groups and notifications.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrevio.stubserver.StubServer.HttpError;
import com.ixrevio.stubserver.StubServer.Req;
import com.ixrevio.stubserver.StubServer.Res;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

final class AccountApi {
    private AccountApi() {
    }

    static void register(StubServer s, Store st) {
        String v1 = "/api/v1/";
        s.open("POST", v1 + "auth/user/?", r -> login(r, st));
        s.on("GET", v1 + "auth/user/?", r -> Res.ok(Json.obj("user", st.userView(r.userID))));
        s.on("GET", v1 + "auth/2FAApproval/?", r -> approve(r, st));
        s.on("PUT", v1 + "gcm/registrationToken/([^/]+)/android/?", r -> {
            JsonObject body = r.jsonObject();
            st.pushTokens.put(Json.s(body, "deviceUUID", ""), Json.obj("app", r.groups[0],
                    "registrationToken", body.get("registrationToken"), "userID", r.userID));
            return Res.done();
        });
        s.on("DELETE", v1 + "gcm/registrationToken/([^/]+)/android/([^/]+)/?", r -> {
            JsonObject reg = st.pushTokens.get(r.groups[1]);
            if (reg == null || !Json.s(reg, "app", "").equals(r.groups[0])) {
                throw new HttpError(404, "no such registration");
            }
            st.pushTokens.remove(r.groups[1]);
            return Res.done();
        });
        s.on("GET", v1 + "groups/?", r -> {
            List<JsonObject> groups = new ArrayList<>();
            for (JsonElement id : Json.a(st.get("users", r.userID), "groups")) {
                groups.add(group(st, r.userID, id.getAsInt()));
            }
            return Res.ok(Store.page(groups, r.qInt("$page", 0), r.qInt("$records", 0)));
        });
        s.on("GET", v1 + "groups/active/?",
                r -> Res.ok(group(st, r.userID, Json.i(st.get("users", r.userID), "primaryGroupID", 0))));
        s.on("PUT", v1 + "groups/active/?", r -> {
            int groupID = r.json().getAsInt();
            if (!st.inGroup(r.userID, groupID)) {
                throw new HttpError(403, "not a member of group " + groupID);
            }
            st.get("users", r.userID).addProperty("primaryGroupID", groupID);
            return new Res(204, null, null);
        });
        s.on("POST", v1 + "notifications/setRead/?", r -> mark(r, st, "readDate"));
        s.on("POST", v1 + "notifications/delete/?", r -> mark(r, st, "deleteDate"));
        s.on("GET", v1 + "notifications/digest/?", r -> {
            JsonArray digests = new JsonArray();
            for (JsonObject n : st.all("notifications")) {
                if (Json.i(n, "userID", 0) == r.userID) {
                    digests.add(Json.obj("notificationID", n.get("notificationID"),
                            "readDate", Json.s(n, "readDate", ""), "deleteDate", Json.s(n, "deleteDate", "")));
                }
            }
            return Res.ok(Json.obj("notificationDigests", digests));
        });
    }

    /** POST auth/user {username, password}: 401 unless the password matches; a fresh token. */
    private static Res login(Req r, Store st) {
        JsonObject body = r.jsonObject();
        String name = Json.s(body, "username", "");
        for (JsonObject u : st.all("users")) {
            if (name.equalsIgnoreCase(Json.s(u, "email", "")) || name.equalsIgnoreCase(Json.s(u, "userName", ""))) {
                if (!Json.s(u, "password", "").equals(Json.s(body, "password", null))) {
                    break;
                }
                int id = u.get("userID").getAsInt();
                JsonObject user = st.userView(id);
                // Empty: this server is the user's home, so the app does not switch hosts.
                user.addProperty("domain", "");
                return Res.ok(Json.obj("token", st.issueToken(id), "user", user,
                        "federatedLogin", false, "twoFactorAuthLogin", false));
            }
        }
        throw new HttpError(401, "wrong user name or password");
    }

    /** GET auth/2FAApproval?userID&authCode&rememberComputer: the code must be the user's current TOTP. */
    private static Res approve(Req r, Store st) {
        if (r.qInt("userID", -1) != r.userID) {
            throw new HttpError(403, "approval for another user");
        }
        String secret = Json.s(st.get("users", r.userID), "otpSecret", "");
        if (!totpMatches(secret, r.q("authCode"), System.currentTimeMillis() / 1000)) {
            throw new HttpError(401, "wrong authentication code");
        }
        st.get("users", r.userID).addProperty("rememberComputer", Boolean.parseBoolean(r.q("rememberComputer")));
        return Res.done();
    }

    private static JsonObject group(Store st, int userID, int groupID) {
        JsonObject g = st.get("groups", groupID);
        return Json.obj("groupID", groupID, "name", Json.s(g, "name", ""),
                "active", Json.i(st.get("users", userID), "primaryGroupID", 0) == groupID);
    }

    /** Sets readDate or deleteDate on the user's notifications named in the body's id array. */
    private static Res mark(Req r, Store st, String field) {
        for (JsonElement id : r.json().getAsJsonArray()) {
            JsonObject n = st.find("notifications", id.getAsInt());
            if (n != null && Json.i(n, "userID", 0) == r.userID && Json.s(n, field, "").isEmpty()) {
                n.addProperty(field, Json.now());
            }
        }
        return Res.done();
    }

    // ---- TOTP (RFC 6238: HMAC-SHA1, 6 digits, 30 s steps; one step of clock drift allowed) ----

    static boolean totpMatches(String base32Secret, String code, long unixSeconds) {
        if (code == null || base32Secret.isEmpty()) {
            return false;
        }
        byte[] key = base32(base32Secret);
        for (long step = unixSeconds / 30 - 1; step <= unixSeconds / 30 + 1; step++) {
            if (totp(key, step).equals(code.trim())) {
                return true;
            }
        }
        return false;
    }

    static String totp(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int off = h[h.length - 1] & 0xf;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : s.toUpperCase().replace("=", "").replace(" ", "").toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
