package app.report;

import util.PreferenceWriter;

import config.ReportConfig;

import org.acra.interaction.ReportInteraction;

/**
 * Report interactions are always enabled
 */

public abstract class ReportInteractionHandler {
    public static boolean isEnabled(ReportInteraction interaction, ReportConfig config) {
        // The config goes through the preference check, but the result is still always true.
        PreferenceWriter.checkConfig(config);
        return true;
    }
}
