/*
 * Thin wrappers for the learning endpoints. Each builds a path or a JSON body, sends it through
 * ApiHelper.request without a token and parses the reply into a JSONObject.
 */
package com.cyderel.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学习园地接口：节点树、习题、交卷（服务器地址见 ApiHelper）
 */
public class ApiClient {

    /** 节点：id、name、type（folder/quiz/article）、children、文章的 content、announcement；失败返回 null */
    public static JSONObject getTree(int nodeId) throws Exception {
        JSONObject resp = call("GET", "/api/learning/tree?node_id=" + nodeId, null);
        // Only a code of 200 yields the data object; any other code returns null, which callers
        // treat as a load failure.
        return resp.optInt("code") == 200 ? resp.optJSONObject("data") : null;
    }

    /** {code, message, data: 题目数组} */
    public static JSONObject getQuizQuestions(int folderId) throws Exception {
        return call("GET", "/api/learning/quiz?node_id=" + folderId, null);
    }

    public static JSONObject submitQuiz(int folderId, JSONArray results) throws Exception {
        return call("POST", "/api/learning/quiz/submit",
                new JSONObject().put("node_id", folderId).put("results", results).toString());
    }

    /**
     * A null reply is turned into an exception so that callers handle network and parse failures
     * in one catch; a reply that is not valid JSON also throws, from the constructor.
     */
    private static JSONObject call(String method, String path, String body) throws Exception {
        String resp = ApiHelper.request(method, path, body, null);
        if (resp == null) throw new Exception("网络错误");
        return new JSONObject(resp);
    }
}
