/*
 * Declares a class holding one package-private Chinese sample string field.
 */
package test;

public class Test {
    String text = "测试中文";
}
