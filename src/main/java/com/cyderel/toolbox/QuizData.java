/*
 * Holds a fixed, in-code bank of ten true/false questions, each tagged with a course name and an
 * explanation. getAll builds a fresh list of new Quiz objects on every call, and getById scans
 * such a fresh list. As a result, changing the fields of a returned Quiz never shows up in later
 * calls.
 */
package com.cyderel.toolbox;

import java.util.ArrayList;
import java.util.List;

public class QuizData {

    public static class Quiz {
        /**
         * id is the key getById matches on; here the ids run 1 to 10 without gaps, and a repeated
         * id would leave the later quiz unreachable through getById.
         */
        public int id;
        public String text;
        public int answer; // 0 = F, 1 = T
        public String course;
        public String explanation;

        public Quiz(int id, String text, int answer, String course, String explanation) {
            this.id = id;
            this.text = text;
            this.answer = answer;
            this.course = course;
            this.explanation = explanation;
        }
    }

    /**
     * List order is insertion order, and the course sections interleave, so a caller that wants
     * one course has to filter on the course string.
     */
    public static List<Quiz> getAll() {
        List<Quiz> list = new ArrayList<>();

        // 实用人体学
        list.add(new Quiz(1,
            "视障者出门时应该主动拒绝陌生人的帮助",
            0, // F
            "实用人体学",
            "视障者出门时，如果需要帮助可以接受陌生人的善意帮助，这是正常的社会交往行为。"));

        list.add(new Quiz(2,
            "使用盲杖时应该让杖尖始终接触地面",
            1, // T
            "实用人体学",
            "盲杖的使用原则是让杖尖始终接触地面，这样可以探测前方的障碍物。"));

        // 中医基础理论
        list.add(new Quiz(3,
            "中医认为肝主疏泄，调畅气机",
            1, // T
            "中医基础理论",
            "肝的生理功能是主疏泄，调畅气机，促进气血运行和情志调畅。"));

        list.add(new Quiz(4,
            "按摩穴位时力度越大效果越好",
            0, // F
            "中医基础理论",
            "按摩穴位讲究适度，力度过大反而会损伤组织，应以酸胀感为宜。"));

        // 实用人体学
        list.add(new Quiz(5,
            "定向行走训练中，参照物的选择应该固定不变",
            0, // F
            "实用人体学",
            "定向行走中应根据环境变化灵活选择参照物，固定不变会影响定向准确性。"));

        list.add(new Quiz(6,
            "心脏位于胸腔的左侧",
            1, // T
            "实用人体学",
            "心脏位于胸腔纵隔内，约2/3偏向身体左侧，1/3在右侧。"));

        list.add(new Quiz(7,
            "肺的主要功能是进行气体交换",
            1, // T
            "实用人体学",
            "肺是人体的呼吸器官，通过肺泡进行氧气和二氧化碳的交换。"));

        list.add(new Quiz(8,
            "盲道上的凸起可以告诉视障者前方有障碍物",
            1, // T
            "实用人体学",
            "盲道上的圆形凸起提示危险或障碍，条形凸起提示直行方向。"));

        // 中医基础理论
        list.add(new Quiz(9,
            "脾在中医理论中主要功能是运化水湿",
            1, // T
            "中医基础理论",
            "脾的生理功能是运化水湿，脾虚则会导致湿气内停。"));

        // 实用人体学
        list.add(new Quiz(10,
            "视障儿童应该完全依赖家长照顾，不宜培养独立能力",
            0, // F
            "实用人体学",
            "视障儿童应在安全范围内培养独立能力，过度保护会影响其社会适应能力。"));

        return list;
    }

    /**
     * Each call rebuilds the whole list and scans it in order; any id not present, such as 0 or
     * 11, returns null, so callers must check for null.
     */
    public static Quiz getById(int id) {
        for (Quiz q : getAll()) {
            if (q.id == id) return q;
        }
        return null;
    }
}
