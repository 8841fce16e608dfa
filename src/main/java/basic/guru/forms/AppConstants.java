package basic.guru.forms;

/**
 * Keys in the "GURU" preferences.
 */
public class AppConstants {
    /** The forms list saved at the last load or check, as the server sent it. */
    public static final String FORMS_DATA = "FORMS_DATA";
    public static final String cookies = "cookies";
    /** The forms-list address; unset, it is the script address that ResponseCountService gives. */
    public static final String FORMS_URL = "FORMS_URL";
}
