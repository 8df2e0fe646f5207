package settings;

/**
 * Actions of the settings panels that the activity carries out: SettingsBinder binds the buttons
 * and the directory spinner to these methods.
 */
public interface SettingsListener {
    /**
     * The custom size button: open the custom size dialog.
     */
    void onSizeClicked();

    /**
     * The first how-to button of the easy panel.
     */
    void onHowToUse1Clicked();

    /**
     * A delete button of either panel: open the delete confirmation dialog.
     */
    void onDeleteClicked();

    /**
     * The second how-to button of the easy panel.
     */
    void onHowToUse2Clicked();

    /**
     * The "choose directory" entry of a directory spinner was picked: open the folder picker.
     */
    void onDirectoryChosen();
}
