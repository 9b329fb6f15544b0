package base;

/** The same base under the name that the period screens import. */
public class BaseActivity extends com.cyderel.toolbox.BaseActivity {
}
