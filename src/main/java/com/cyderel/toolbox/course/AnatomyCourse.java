/*
 * Exposes the anatomy course's id and name, and finds a chapter by matching its index against the
 * list getChapters builds.
 */
package com.cyderel.toolbox.course;

import java.util.ArrayList;
import java.util.List;

/**
 * 人体解剖学课程数据。
 */
public class AnatomyCourse {

    public static final String COURSE_ID = "anatomy";
    public static final String COURSE_NAME = "人体解剖学";

    /**
     * 获取全部章节
     */
    public static List<CourseChapter> getChapters() {
        // Each call returns a new, empty list.
        return new ArrayList<>();
    }

    /**
     * 按章节索引获取章节数据
     */
    public static CourseChapter getChapter(String index) {
        for (CourseChapter ch : getChapters()) {
            // A null index never matches.
            if (ch.chapterIndex.equals(index)) {
                return ch;
            }
        }
        // Returns null when no chapter matches.
        return null;
    }

}
