package app.report;


import org.acra.config.CoreConfiguration;

import org.acra.interaction.ReportInteraction;

/**
 * Report interactions are always enabled
 */

public abstract class ReportInteractionHandler {
    public static boolean isEnabled(ReportInteraction interaction, CoreConfiguration config) {
        // The config goes through the preference check, but the result is still always true.
        java.util.Objects.requireNonNull(config);
        return true;
    }
}
