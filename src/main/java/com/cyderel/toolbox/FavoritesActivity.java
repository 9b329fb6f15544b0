/*
 * Reuses the browser screen but loads its items from the learning_favorites preferences instead of
 * the server, parsing each stored value as a node object.
 */
package com.cyderel.toolbox;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏：列出 learning_favorites 中的节点（值为节点 JSON：id、name、type），点开同浏览页
 */
public class FavoritesActivity extends BrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because that method reads the title extra to build the page.
        getIntent().putExtra("title", "我的收藏");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected JSONArray load() throws Exception {
        JSONArray items = new JSONArray();
        for (Object value : getSharedPreferences("learning_favorites", MODE_PRIVATE).getAll().values()) {
            // One malformed value throws, and the base class then shows 加载失败 for the whole list.
            items.put(new JSONObject(String.valueOf(value)));
        }
        return items;
    }
}
