/*
 * Labels a plugin by combining two independent checks into one ValidationResult: a substring match
 * on the plugin's name, description and author, then a search for a marker string inside a file
 * named "signature" in the plugin directory. validatePlugin creates the result and runs the
 * keyword check before the file check. Only after both have run does it add a third-party warning,
 * and only if neither check set a flag. If an exception escapes either check, the catch writes
 * error text instead of that warning. calculateFileHash is a separate static helper that streams
 * any file into a SHA-256 digest and returns it as lowercase hex, or null on failure.
 */
package com.cyderel.toolbox.plugin;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

/**
 * 插件验证器
 * 验证插件是否为官方插件
 */
public class PluginValidator {
    
    private static final String TAG = "PluginValidator";
    
    // 官方关键词
    private static final String LEXIANG_PREFIX = "乐享";
    /**
     * Marker searched for in the signature file; a match anywhere in the file counts and any
     * surrounding text is ignored.
     */
    private static final String STUDIO_SIGNATURE = "LEXIANG_STUDIO_SIGNATURE_2024";
    
    /**
     * 验证结果
     */
    public static class ValidationResult {
        /**
         * validatePlugin never assigns this, so it stays true on every path, including when an
         * exception is caught.
         */
        public boolean isValid = true;
        /**
         * Set by either check; hasStudioKey is set only together with this flag, so hasStudioKey
         * true always implies isOfficial true.
         */
        public boolean isOfficial = false;
        public boolean hasStudioKey = false;
        /**
         * Stays null unless neither flag was set or validation threw.
         */
        public String warning;
        public String errorMessage;
    }
    
    private Context context;
    
    public PluginValidator(Context context) {
        // Keeps the application context rather than the caller's, so holding a validator does not
        // retain an Activity.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 验证插件
     * @param pluginDir 插件目录
     * @param pluginInfo 插件信息
     * @return 验证结果
     */
    public ValidationResult validatePlugin(File pluginDir, PluginManager.PluginInfo pluginInfo) {
        ValidationResult result = new ValidationResult();
        
        try {
            // 1. 检查名称、描述和作者中是否有官方关键词
            checkLexiangKeyword(pluginInfo, result);
            
            // 2. 检查工作室密钥签名
            checkStudioSignature(pluginDir, result);
            
            // 3. 如果既不是官方也没有密钥，显示警告
            if (!result.isOfficial && !result.hasStudioKey) {
                // Reached only when both checks ran without throwing and left both flags false.
                result.warning = "这是第三方插件，请注意安全";
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Validation error", e);
            // Both messages reuse e.getMessage(); when that is null, the text ends in the word
            // "null".
            result.errorMessage = "验证过程出错：" + e.getMessage();
            result.warning = "验证失败：" + e.getMessage();
        }
        
        return result;
    }
    
    /**
     * 检查名称、描述和作者中是否有官方关键词
     */
    private void checkLexiangKeyword(PluginManager.PluginInfo pluginInfo, ValidationResult result) {
        // A null info leaves isOfficial untouched here; the signature check still runs and can
        // mark the plugin official on its own.
        if (pluginInfo == null) return;
        
        // 检查名称
        if (pluginInfo.name != null && pluginInfo.name.contains(LEXIANG_PREFIX)) {
            // Three separate ifs rather than else-if, so any one match is enough; later matches
            // only set the flag again and add a log line.
            result.isOfficial = true;
            Log.d(TAG, "Plugin has lexiang keyword in name: " + pluginInfo.name);
        }
        
        // 检查描述
        if (pluginInfo.description != null && pluginInfo.description.contains(LEXIANG_PREFIX)) {
            result.isOfficial = true;
            Log.d(TAG, "Plugin has lexiang keyword in description: " + pluginInfo.description);
        }
        
        // 检查作者
        if (pluginInfo.author != null && pluginInfo.author.contains("乐享盲人工作室")) {
            // The author field must contain a longer full phrase, not just the prefix used for
            // name and description.
            result.isOfficial = true;
            Log.d(TAG, "Plugin has official author");
        }
    }
    
    /**
     * 检查工作室密钥签名
     */
    private void checkStudioSignature(File pluginDir, ValidationResult result) {
        // A missing directory or missing signature file is not an error; the flags are simply left
        // as they were.
        if (pluginDir == null || !pluginDir.exists()) return;
        
        // 检查 signature 文件
        File signatureFile = new File(pluginDir, "signature");
        if (signatureFile.exists()) {
            try {
                // Read failures are caught and logged just below, so an unreadable signature file
                // never reaches validatePlugin's catch and is treated like having no key.
                String signature = readFile(signatureFile);
                if (signature != null && signature.contains(STUDIO_SIGNATURE)) {
                    result.hasStudioKey = true;
                    result.isOfficial = true;
                    Log.d(TAG, "Plugin has valid studio signature");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to check signature", e);
            }
        }
    }
    
    /**
     * 读取文件内容
     */
    private String readFile(File file) throws Exception {
        StringBuilder content = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
             BufferedReader br = new BufferedReader(isr)) {
            
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators and this appends "\n" after each line, so
                // "a\r\nb" becomes "a\nb\n"; the marker contains no newline, so the contains check
                // is unaffected.
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }
    
    /**
     * 计算文件的 SHA-256 哈希
     * @param file 文件
     * @return 哈希值，失败时为 null
     */
    public static String calculateFileHash(File file) {
        try {
            // Every Java platform must provide SHA-256, so in practice the catch below handles I/O
            // failures such as a missing or unreadable file.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                // Reads in 8192-byte chunks so large files are never loaded whole; update uses len
                // so the final partial chunk does not include stale bytes from the previous read.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            }
            byte[] hashBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff turns the signed byte into 0-255: byte -1 gives "ff", while
                // byte 10 gives "a", which gets a leading '0' to become "0a". The result is always
                // 64 hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to calculate file hash", e);
            // Callers must check for null, which covers every failure.
            return null;
        }
    }
}
