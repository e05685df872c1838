package app.crashreport

import android.content.Context
import appmodule.ApplicationModule
import binding.Bindings
import common.ReportExtractor
import common.ReporterCreator
import component.Defaults
import component.ReportComponents
import factory.Factory
import provider.Providers
import runtime.Wiring
import tasks.TaskListener
import wiring.Combiner
import java.io.File

/**
 * Builds the report component graph and lists the approved report files.
 */
class CrashReportComponent(applicationContext: Context?) {
    var applicationContext: Context? = applicationContext

    constructor() : this(null)

    /**
     * Requires applicationContext to be set, either through the primary constructor or the
     * property; the no-argument constructor leaves it null until assigned.
     */
    fun buildComponent(): ReportComponents {
        val context = applicationContext
        if (context == null) {
            throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        }
        val component = ReportComponents()

        component.defaultsProvider = Providers.of(Defaults.instance)
        val applicationModule = ApplicationModule(context, 18)
        component.applicationModule = applicationModule
        val applicationDirsProvider = Factory(applicationModule, 0)
        component.appDirsProvider = Providers.of(
            Combiner(applicationModule, applicationDirsProvider, 10))

        component.broadcastSenders = Factory(component.applicationModule!!, 2)
        // The same broadcastSenderHolder is passed for several holder parameters below, so every
        // consumer shares one provider instance.
        val synchronizingBroadcastSender = Providers.of(Factory(component.applicationModule!!, 1))
        val broadcastSenderHolder = Providers.of(
            Combiner(component.broadcastSenders!!, synchronizingBroadcastSender, 11))
        component.broadcastSenderHolder = broadcastSenderHolder
        val reportFinisher = TaskListener(8)
        val crashReportExtractor = Wiring(
            component.applicationModule!!, broadcastSenderHolder, reportFinisher, 8)
        val reportExecutor = ReportExtractor(
            component.defaultsProvider!!, component.appDirsProvider!!, crashReportExtractor,
            broadcastSenderHolder, broadcastSenderHolder)
        val legacyReporterCreator = Bindings()
        legacyReporterCreator.applicationModule = component.applicationModule!!
        legacyReporterCreator.appDirsProvider = component.appDirsProvider!!
        legacyReporterCreator.broadcastSenderHolder = broadcastSenderHolder
        legacyReporterCreator.crashReportExtractor = crashReportExtractor
        legacyReporterCreator.defaultsProvider = component.defaultsProvider!!
        legacyReporterCreator.secondaryHolder = broadcastSenderHolder
        legacyReporterCreator.fallbackHolder = broadcastSenderHolder
        val reporterCreator = ReporterCreator(
            component.defaultsProvider!!, broadcastSenderHolder, crashReportExtractor, broadcastSenderHolder, 9)

        component.reportSender = Providers.of(
            Wiring(reportExecutor, legacyReporterCreator, reporterCreator, 5))

        return component
    }

    fun listReportFiles(): Array<File> {
        // Throws if applicationContext is null, unlike buildComponent, which reports the missing
        // context with an IllegalStateException naming Context.
        val reportsDir = applicationContext!!.getDir("ACRA-approved", Context.MODE_PRIVATE)

        // listFiles returns null when the directory cannot be read; an empty array is returned
        // instead so callers can always iterate.
        val files = reportsDir.listFiles()
        if (files == null) {
            return arrayOf()
        }
        // Files are ordered by the ApprovedSenderList comparator rather than the directory's own
        // listing order, which the platform does not guarantee.
        return files.sortedWith(ApprovedSenderList(0)).toTypedArray()
    }

}
