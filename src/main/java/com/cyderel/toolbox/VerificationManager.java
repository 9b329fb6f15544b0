/*
 * Holds per-device account state in one private preference file: the login token and phone, cached
 * membership with its expiry, the point balance ("integral"), a daily free AI-use counter, a
 * derived device id, and a stored machine code with its binding. Only checkServerMemberStatus and
 * deductIntegralFromServer contact the server. They run on GlobalThreadPool.io() and write their
 * results into this cache, and every other check reads only the cache. Valid members spend one
 * local point per AI use, while others get FREE_DAILY_LIMIT uses per calendar day. Network
 * callbacks run on the pool thread, or at once on the caller's thread when no token is stored.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 验证管理器
 *
 * 会员验证：通过服务器 /api/check-member 接口查询，结果缓存在本地
 * 机器码验证：本地规则校验
 */
public class VerificationManager {

    private static final String TAG = "Verification";
    /**
     * Instance field, so the server base is read from ApiHelper.server() each time a manager is
     * constructed.
     */
    private final String API_BASE = ApiHelper.server();

    private static final String PREF_NAME = "retrobox_verification";
    // SharedPreferences keys
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOGGED_PHONE = "logged_phone";
    private static final String KEY_IS_MEMBER = "is_member";
    private static final String KEY_MEMBER_EXPIRE = "member_expire";
    private static final String KEY_INTEGRAL = "integral";
    private static final String KEY_MACHINE_CODE = "machine_code";
    private static final String KEY_MACHINE_CODE_TYPE = "machine_code_type"; // "local" or "phone"
    private static final String KEY_MACHINE_CODE_PHONE = "machine_code_phone";
    private static final String KEY_AI_COUNT_DATE = "ai_count_date";
    private static final String KEY_AI_COUNT_USED = "ai_count_used";

    // 每日AI免费次数限制
    private static final int FREE_DAILY_LIMIT = 3;

    private final Context context;
    private final SharedPreferences prefs;

    public VerificationManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // =====================================================================
    // 用户 Token 管理
    // =====================================================================

    public String getUserToken() {
        // A null token is what isLoggedIn treats as logged out.
        return prefs.getString(KEY_USER_TOKEN, null);
    }

    public void setUserToken(String token) {
        prefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public void clearUserToken() {
        // Also removes the logged phone, so a phone-bound machine code stops validating after this
        // call.
        prefs.edit().remove(KEY_USER_TOKEN).remove(KEY_LOGGED_PHONE).apply();
    }

    public boolean isLoggedIn() {
        return getUserToken() != null;
    }

    public String getLoggedPhone() {
        return prefs.getString(KEY_LOGGED_PHONE, null);
    }

    // =====================================================================
    // 会员验证（通过服务器查询）
    // =====================================================================

    /**
     * 从本地缓存判断是否会员，不查询服务器
     */
    public boolean isMember() {
        // Raw cached flag, which ignores expiry. isMemberValid is the check that also applies the
        // expiry.
        return prefs.getBoolean(KEY_IS_MEMBER, false);
    }

    /**
     * 保存会员状态，无到期时间时记为永久
     */
    public void updateMemberStatus(boolean isMember, String expireDate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_MEMBER, isMember);
        // A null expiry is stored as "permanent". Android's optString returns the text "null" for
        // a JSON null, which is why isMemberValid accepts "null" as well.
        if (expireDate != null) {
            editor.putString(KEY_MEMBER_EXPIRE, expireDate);
        } else {
            editor.putString(KEY_MEMBER_EXPIRE, "permanent");
        }
        editor.apply();
    }

    /**
     * 检查会员是否有效（本地缓存判断）
     */
    public boolean isMemberValid() {
        if (!isMember()) return false;
        String expire = prefs.getString(KEY_MEMBER_EXPIRE, null);
        // A member flag with no stored expiry counts as not valid.
        if (expire == null) return false;
        // 永久会员
        if ("null".equals(expire) || expire.isEmpty() || "permanent".equals(expire)) return true;
        try {
            // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]" and reads it in the device's
            // default time zone. A date-only or ISO "T" string throws, and that case counts as
            // expired.
            Timestamp expireTime = Timestamp.valueOf(expire);
            return expireTime.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从服务器刷新会员状态（异步）
     */
    public void checkServerMemberStatus(MemberCheckCallback callback) {
        String token = getUserToken();
        // Without a token there is no request, and the callback gets the cached result
        // immediately.
        if (token == null) {
            if (callback != null) callback.onResult(isMemberValid());
            return;
        }

        GlobalThreadPool.io().execute(() -> {
            try {
                URL url = new URL(API_BASE + "/api/check-member");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                // The cache is updated only when the HTTP status is 200, the JSON code is 200 and
                // a data object is present. Every other outcome falls through to the cached result
                // at the end.
                if (code == 200) {
                    String resp = readStream(conn.getInputStream());
                    JSONObject obj = new JSONObject(resp);
                    if (obj.optInt("code") == 200) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            boolean isMember = data.optBoolean("isMember", false);
                            String memberExpire = data.optString("memberExpire", null);
                            int integral = data.optInt("integral", 0);
                            // The server values overwrite the cache before the callback runs. The
                            // callback gets the server's raw isMember flag, whereas the fallback
                            // path applies the expiry through isMemberValid.
                            updateMemberStatus(isMember, memberExpire);
                            setLocalIntegral(integral);
                            if (callback != null) callback.onResult(isMember);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "checkServerMemberStatus error", e);
            }
            // 失败时回退到本地缓存
            if (callback != null) callback.onResult(isMemberValid());
        });
    }

    public interface MemberCheckCallback {
        void onResult(boolean isMember);
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. A null stream yields "", which makes
     * the JSON parse in either caller throw and take its error path.
     */
    private String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
        return bos.toString("UTF-8");
    }

    // =====================================================================
    // AI 免费次数管理（本地计数 + 会员积分）
    // =====================================================================

    public int getTodayUsedCount() {
        String today = getTodayDate();
        String savedDate = prefs.getString(KEY_AI_COUNT_DATE, "");
        // A count saved on an earlier day reads as 0, so the daily reset needs no scheduled job.
        if (!today.equals(savedDate)) return 0;
        return prefs.getInt(KEY_AI_COUNT_USED, 0);
    }

    public int getTodayRemainingCount() {
        // Members report unlimited uses whatever their point balance, unlike canUseAI, which also
        // needs points.
        if (isMemberValid()) return Integer.MAX_VALUE;
        // For example, 2 uses leave 3 - 2 = 1. The max keeps the result from going negative.
        return Math.max(0, FREE_DAILY_LIMIT - getTodayUsedCount());
    }

    public boolean recordUsage() {
        if (isMemberValid()) {
            // 会员：扣除积分
            int integral = getLocalIntegral();
            // The default of -1, meaning the balance was never fetched, also fails this check, so
            // a member with no cached balance is refused.
            if (integral <= 0) return false;
            // 这里只扣本地缓存，服务器扣除见 deductIntegralFromServer
            setLocalIntegral(integral - 1);
            return true;
        }

        String today = getTodayDate();
        int count;
        String savedDate = prefs.getString(KEY_AI_COUNT_DATE, "");
        if (today.equals(savedDate)) {
            count = prefs.getInt(KEY_AI_COUNT_USED, 0);
        } else {
            count = 0;
        }
        // For example, a stored count of 2 becomes 3 and returns true; the next call sees 3 >= 3
        // and returns false. Writing the date with the count replaces a stale day.
        if (count >= FREE_DAILY_LIMIT) return false;
        prefs.edit()
                .putString(KEY_AI_COUNT_DATE, today)
                .putInt(KEY_AI_COUNT_USED, count + 1)
                .apply();
        return true;
    }

    public boolean canUseAI() {
        // Same rules as recordUsage, but no state changes.
        if (isMemberValid()) return getLocalIntegral() > 0;
        return getTodayUsedCount() < FREE_DAILY_LIMIT;
    }

    private String getTodayDate() {
        // Uses the device's local calendar, so the daily limit rolls over at local midnight and
        // follows the device clock.
        Calendar cal = Calendar.getInstance();
        return String.format("%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    // =====================================================================
    // 设备 ID
    // =====================================================================

    public String getDeviceId() {
        String saved = prefs.getString(KEY_DEVICE_ID, null);
        // Computed once and then cached, so the id stays the same until this preference file is
        // cleared.
        if (saved != null) return saved;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null parts are concatenated as the text "null", so the hash still has a fixed input
        // format.
        String raw = androidId + "|" + Build.SERIAL + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        // Keeps the first 32 of the 64 hex characters, which is the first 16 bytes of the digest.
        String deviceId = sha256(raw).substring(0, 32);

        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        return deviceId;
    }

    // =====================================================================
    // 积分管理
    // =====================================================================

    public int getLocalIntegral() {
        // -1 means no balance has been cached yet, which is distinct from a real balance of 0.
        return prefs.getInt(KEY_INTEGRAL, -1);
    }

    private void setLocalIntegral(int integral) {
        prefs.edit().putInt(KEY_INTEGRAL, integral).apply();
    }

    /**
     * 积分扣除结果回调
     */
    public interface IntegralCallback {
        void onResult(boolean success, int newBalance, String error);
    }

    public void deductIntegralFromServer(int amount, String reason, IntegralCallback callback) {
        String token = getUserToken();
        if (token == null) {
            // Fails at once with balance 0 when not logged in, and no request is sent.
            if (callback != null) callback.onResult(false, 0, "未登录");
            return;
        }

        GlobalThreadPool.io().execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("amount", amount);
                body.put("reason", reason);

                URL url = new URL(API_BASE + "/api/user/deduct-integral");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // On a non-200 status the error body is read instead, so the server's message can
                // reach the caller.
                String resp = readStream(code == 200 ? conn.getInputStream() : conn.getErrorStream());
                JSONObject result = new JSONObject(resp);
                // Success is judged by the JSON code, not by the HTTP status.
                if (result.optInt("code") == 200) {
                    JSONObject data = result.optJSONObject("data");
                    // A reply without a data object stores and reports a balance of 0.
                    int newBalance = data != null ? data.optInt("integral", 0) : 0;
                    setLocalIntegral(newBalance);
                    if (callback != null) callback.onResult(true, newBalance, null);
                } else {
                    String msg = result.optString("message", "扣减失败");
                    // On failure the cache is left as it is and the cached balance is reported.
                    if (callback != null) callback.onResult(false, getLocalIntegral(), msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "deductIntegral error", e);
                if (callback != null) callback.onResult(false, getLocalIntegral(), e.getMessage());
            }
        });
    }

    // =====================================================================
    // 机器码验证（本地规则校验）
    // =====================================================================

    public static class VerifyResult {
        public final boolean success;
        public final String message;
        public VerifyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * The code (uppercased), type and phone are stored before the type is checked. Even a rejected
     * attempt therefore replaces the previous code, and isMachineCodeValid judges the new one.
     */
    public VerifyResult verifyMachineCode(String code, String type, String bindPhone) {
        // Only the length is checked; the characters themselves are not validated.
        if (code == null || code.length() != 100) {
            return new VerifyResult(false, "机器码格式错误");
        }

        String upperCode = code.toUpperCase();
        prefs.edit()
                .putString(KEY_MACHINE_CODE, upperCode)
                .putString(KEY_MACHINE_CODE_TYPE, type)
                .putString(KEY_MACHINE_CODE_PHONE, bindPhone)
                .apply();

        if ("local".equals(type)) {
            return new VerifyResult(true, "本地机器码验证成功");
        } else if ("phone".equals(type)) {
            // A phone-type code needs a logged-in phone equal to bindPhone. If no phone is logged
            // in, the check fails before the comparison.
            String loggedPhone = prefs.getString(KEY_LOGGED_PHONE, null);
            if (loggedPhone == null) {
                return new VerifyResult(false, "请先登录手机号");
            }
            if (!loggedPhone.equals(bindPhone)) {
                return new VerifyResult(false, "手机号不匹配，当前登录: " + loggedPhone);
            }
            return new VerifyResult(true, "手机号机器码验证成功");
        }
        return new VerifyResult(false, "未知机器码类型");
    }

    /**
     * Re-evaluates the stored values on every call, so logging in or out changes the result of
     * phone-bound codes.
     */
    public boolean isMachineCodeValid() {
        String code = prefs.getString(KEY_MACHINE_CODE, null);
        if (code == null || code.length() != 100) return false;

        String type = prefs.getString(KEY_MACHINE_CODE_TYPE, null);
        if ("local".equals(type)) return true;
        if ("phone".equals(type)) {
            String loggedPhone = prefs.getString(KEY_LOGGED_PHONE, null);
            String bindPhone = prefs.getString(KEY_MACHINE_CODE_PHONE, null);
            return loggedPhone != null && loggedPhone.equals(bindPhone);
        }
        return false;
    }

    public void onPhoneLogin(String phone) {
        // Storing the phone is what lets a phone-type code bound to it pass isMachineCodeValid.
        prefs.edit().putString(KEY_LOGGED_PHONE, phone).apply();
        String type = prefs.getString(KEY_MACHINE_CODE_TYPE, null);
        String bindPhone = prefs.getString(KEY_MACHINE_CODE_PHONE, null);
        if ("phone".equals(type) && phone.equals(bindPhone)) {
            // 保持有效
        }
    }

    public void onLogout() {
        // Removes only the phone and keeps the token, unlike clearUserToken, which removes both.
        prefs.edit().remove(KEY_LOGGED_PHONE).apply();
    }

    // =====================================================================
    // 机器码信息
    // =====================================================================

    public static class MachineCodeInfo {
        public final String code;
        public final String type;
        public final String bindPhone;
        public final boolean valid;

        public MachineCodeInfo(String code, String type, String bindPhone, boolean valid) {
            this.code = code;
            this.type = type;
            this.bindPhone = bindPhone;
            this.valid = valid;
        }

        /**
         * A null or unknown type is shown as "未设置".
         */
        public String getTypeDisplay() {
            if ("local".equals(type)) return "本地机器码";
            if ("phone".equals(type)) return "手机号机器码";
            return "未设置";
        }
    }

    public MachineCodeInfo getMachineCodeInfo() {
        String code = prefs.getString(KEY_MACHINE_CODE, null);
        String type = prefs.getString(KEY_MACHINE_CODE_TYPE, null);
        String bindPhone = prefs.getString(KEY_MACHINE_CODE_PHONE, null);
        // valid is recomputed from the same stored keys, so it matches a separate
        // isMachineCodeValid call made at the same moment.
        boolean valid = isMachineCodeValid();
        return new MachineCodeInfo(code, type, bindPhone, valid);
    }

    /**
     * Leaves the login token and phone untouched.
     */
    public void clearMachineCode() {
        prefs.edit()
                .remove(KEY_MACHINE_CODE)
                .remove(KEY_MACHINE_CODE_TYPE)
                .remove(KEY_MACHINE_CODE_PHONE)
                .apply();
    }

    // =====================================================================
    // 工具
    // =====================================================================

    private String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // b & 0xff gives the byte's unsigned value, printed as two lowercase hex digits. The
            // 32 digest bytes make 64 characters.
            for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // On failure the input is returned unhashed.
            return input;
        }
    }
}
