/*
 * Builds the report of an Arazzo test run from the recorded results. Each step of each workflow
 * becomes a coverage row whose outcome sums up its records, and each workflow gets the share of
 * its steps that ran. generateReports builds the ArazzoReportInput once (which reports the
 * coverage to the hooks), prints a text summary, and writes a JSON report and an HTML report with
 * its assets and the Mermaid flowchart of the paths taken into build/reports/ralraro/arazzo.
 */
package io.ralraro.arazzo.internal.coverage

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.assertion.TestOutcome
import io.ralraro.arazzo.internal.model.ArazzoSpec
import io.ralraro.arazzo.internal.model.ArazzoWorkflows
import io.ralraro.arazzo.internal.report.ArazzoHtmlRow
import io.ralraro.arazzo.internal.report.ReportVariables
import io.ralraro.arazzo.internal.report.ResultStatistics
import io.ralraro.arazzo.internal.report.RowCount
import io.ralraro.arazzo.internal.report.formatDuration
import io.ralraro.arazzo.internal.report.saveReportAssets
import io.ralraro.core.RalraroConfig
import io.ralraro.core.TestResult
import io.ralraro.core.configFileName
import io.ralraro.core.log.consoleLog
import java.io.File

/**
 * All records are kept for the totals and the listings. reportDir is relative to the working
 * directory unless a caller passes another one.
 */
internal class CoverageReporter(
    private val spec: ArazzoSpec,
    private val workflows: ArazzoWorkflows,
    private val config: RalraroConfig,
    private val results: List<ArazzoTestResultRecord>,
    private val startTime: Long,
    private val endTime: Long,
    private val reportDir: File = File("build/reports/ralraro/arazzo")
) {
    /**
     * Input-assert records are left out of this per-step lookup only. They never set a step's
     * outcome or its row counts, but they still reach the totals, the JSON results and the HTML
     * result list.
     */
    private val recordsByStep = results.filter { !it.isForInputAssert }.groupByWorkflowAndStep()

    fun generateReports() {
        // The rows come first because both the report input and its statistics are built from
        // them.
        val rows = coverageRows()
        // configFilePath resolves the config file name against the working directory, and distinct
        // keeps the information of an API that several steps share only once.
        val reportInput = ArazzoReportInput(
            specification = spec,
            feature = workflows,
            configFilePath = File(configFileName).canonicalPath,
            testResultRecords = results,
            coverageRows = rows,
            testStartTime = startTime,
            testEndTime = endTime,
            statistics = statistics(rows),
            allApisInformation = workflows.workflows.flatMap { it.steps }.map { it.apiInformation }.distinct()
        )
        // The totals fold over every record, input asserts included, and then take their coverage
        // from the report input instead of from the fold.
        val totals = results.fold(ResultStatistics()) { acc, record -> acc.addResult(record) }
            .copy(totalCoverage = reportInput.calculateCoveragePercentage())

        consoleLog(textReport(reportInput, totals))
        // The directory must exist before the JSON file is written into it; the HTML step creates
        // its own subdirectory.
        reportDir.mkdirs()
        writeJsonReport(reportInput, totals)
        writeHtmlReport(reportInput, totals)
        consoleLog("Report written to ${reportDir.resolve("html/index.html").canonicalPath}")
    }

    private fun records(workflow: String, step: String): List<ArazzoTestResultRecord> =
        recordsByStep[workflow]?.get(step).orEmpty()

    /**
     * Records not run (NotCovered) do not count; with none left the step is skipped, and a step
     * with both passing and failing records is mixed.
     */
    private fun outcomeOf(records: List<ArazzoTestResultRecord>): TestOutcome {
        // With [Success, NotCovered] only Success remains, which gives SUCCESS. With no records,
        // or only NotCovered ones, the step is SKIPPED.
        val ran = records.map { it.testResult }.filter { it != TestResult.NotCovered }
        return when {
            ran.isEmpty() -> TestOutcome.SKIPPED
            ran.all { it == TestResult.Success } -> TestOutcome.SUCCESS
            // Here every record that ran without Success counts against the step, whatever its
            // kind.
            ran.none { it == TestResult.Success } -> TestOutcome.FAILED
            else -> TestOutcome.MIXED
        }
    }

    private fun coverageRows(): List<CoverageTableRow> = workflows.workflows.flatMap { workflow ->
        val outcomes = workflow.steps.map { it.stepId to outcomeOf(records(workflow.workflowId, it.stepId)) }
        // Every row of a workflow carries the same percent, computed with integer division: 2 of 3
        // steps run gives 200 / 3 = 66. The guard avoids dividing by zero for a workflow with no
        // steps.
        val percent = if (outcomes.isEmpty()) 0 else outcomes.count { it.second != TestOutcome.SKIPPED } * 100 / outcomes.size
        outcomes.map { (step, outcome) -> CoverageTableRow(workflow.workflowId, step, percent, outcome) }
    }

    private fun statistics(rows: List<CoverageTableRow>): ArazzoResultStatistics {
        val byWorkflow = rows.groupBy { it.workflow }.values
        // Missed means every step was skipped, and partially missed means some steps but not all.
        // A workflow without steps has no rows and so lands in neither count, though
        // totalWorkflows includes it.
        return ArazzoResultStatistics(
            totalStepsCount = rows.size,
            missedStepsCount = rows.count { it.result == TestOutcome.SKIPPED },
            totalWorkflows = workflows.workflows.size,
            missedWorkflowsCount = byWorkflow.count { steps -> steps.all { it.result == TestOutcome.SKIPPED } },
            partiallyMissedWorkflowsCount = byWorkflow.count { steps ->
                steps.any { it.result == TestOutcome.SKIPPED } && !steps.all { it.result == TestOutcome.SKIPPED }
            }
        )
    }

    private fun textReport(input: ArazzoReportInput, totals: ResultStatistics): String = buildString {
        // The label column is at least 8 wide, or else as wide as the longest "workflow / step"
        // label, where the 3 counts " / "; workflow w1 with step login gives 10.
        val width = maxOf(8, input.coverageRows.maxOfOrNull { it.workflow.length + it.step.length + 3 } ?: 0)
        appendLine()
        appendLine("Arazzo workflow test report: ${spec.file.name}")
        appendLine("%-${width}s  %-8s  %s".format("Workflow / Step", "Result", "Coverage"))
        input.coverageRows.forEach { row ->
            appendLine("%-${width}s  %-8s  %d%%".format("${row.workflow} / ${row.step}", row.result.label, row.percent))
        }
        appendLine("Coverage: ${totals.totalCoverage}%, tests: ${totals.totalTests}, succeeded: ${totals.totalSuccess}, " +
            "failed: ${totals.totalFailures}, errors: ${totals.totalErrors}, skipped: ${totals.totalSkipped}, " +
            "duration: ${formatDuration(input.testEndTime - input.testStartTime)}")
    }

    private fun writeJsonReport(input: ArazzoReportInput, totals: ResultStatistics) {
        val report = mapOf(
            "specification" to spec.file.canonicalPath,
            "configFilePath" to input.configFilePath,
            "testStartTime" to input.testStartTime,
            "testEndTime" to input.testEndTime,
            "statistics" to input.statistics,
            "totals" to totals.toMap(),
            "coverage" to input.coverageRows,
            "apis" to input.allApisInformation,
            "results" to input.testResultRecords
        )
        // The Kotlin module lets Jackson serialize Kotlin classes, and INDENT_OUTPUT pretty-prints
        // the file.
        ObjectMapper().registerKotlinModule().enable(SerializationFeature.INDENT_OUTPUT)
            .writeValue(reportDir.resolve("arazzo_report.json"), report)
    }

    private fun writeHtmlReport(input: ArazzoReportInput, totals: ResultStatistics) {
        val htmlDir = reportDir.resolve("html").apply { mkdirs() }
        // The logo path below is relative, so it resolves against htmlDir, where index.html is
        // written.
        saveReportAssets(htmlDir.canonicalPath)
        val variables = ReportVariables(
            pageTitle = "Arazzo Workflow Test Report",
            logo = "assets/ralraro-logo.svg",
            logoAltText = "Ralraro",
            pageHeading = "Arazzo Workflow Test Report: ${spec.file.name}"
        )
        // In map addition the later map wins on a clashing key, so these entries override any
        // variable or total of the same name.
        val values = variables.toMap() + totals.toMap() + mapOf(
            "specification" to spec.file.canonicalPath,
            "duration" to formatDuration(input.testEndTime - input.testStartTime),
            "rows" to htmlRows(input.coverageRows).joinToString("\n") { htmlRow(it.toMap()) },
            "results" to input.testResultRecords.joinToString("\n") { htmlResult(it) },
            "flowchart" to FlowchartGenerator(workflows, results).generate()
        )
        // The template is loaded from the classpath, and !! throws if it is not packaged.
        val template = javaClass.classLoader.getResource("templates/report/index.html")!!.readText()
        val page = Regex("\\{\\{(\\w+)}}").replace(template) { match ->
            val value = values[match.groupValues[1]]?.toString() ?: ""
            // A placeholder with no value becomes empty. Only rows and results go in raw, because
            // they are HTML whose parts were escaped as they were built; every other value, the
            // flowchart included, is escaped.
            if (match.groupValues[1] in setOf("rows", "results")) value else escape(value)
        }
        htmlDir.resolve("index.html").writeText(page)
    }

    /**
     * groupBy keeps first-seen order. Only the first row of each workflow shows the workflow, with
     * a row span covering all of its rows, and later rows get a span of 0.
     */
    private fun htmlRows(rows: List<CoverageTableRow>): List<ArazzoHtmlRow> =
        rows.groupBy { it.workflow }.values.flatMap { workflowRows ->
            workflowRows.mapIndexed { index, row ->
                ArazzoHtmlRow(
                    coverage = row.percent,
                    workflow = row.workflow,
                    step = row.step,
                    result = row.result,
                    showWorkflow = index == 0,
                    counts = RowCount.fromResults(records(row.workflow, row.step)),
                    workflowRowSpan = if (index == 0) workflowRows.size else 0
                )
            }
        }

    private fun htmlRow(row: Map<String, Any>): String = buildString {
        // The result arrives as a map from the row's toMap, and its value, lowercased, becomes the
        // row's CSS class.
        val result = (row["result"] as Map<*, *>)["value"].toString()
        val counts = row["counts"] as Map<*, *>
        append("<tr class=\"${result.lowercase()}\">")
        if (row["showWorkflow"] == true) {
            append("<td rowspan=\"${row["workflowRowSpan"]}\">${escape(row["workflow"].toString())}</td>")
            // The coverage cell spans the rows just like the workflow cell, so later rows begin at
            // the step column.
            append("<td rowspan=\"${row["workflowRowSpan"]}\">${row["coverage"]}%</td>")
        }
        append("<td>${escape(row["step"].toString())}</td><td>$result</td>")
        // The count columns follow a fixed order, and a missing key prints as null.
        append(listOf("total", "success", "failed", "error", "skipped").joinToString("") { "<td>${counts[it]}</td>" })
        append("</tr>")
    }

    /**
     * A missing request or response log becomes an empty block.
     */
    private fun htmlResult(record: ArazzoTestResultRecord): String = """
        <details class="${record.testResultStatus()}">
        <summary>${escape(record.testDescription)} <span>${record.testResultStatus()}</span> <span>${record.duration()}ms</span></summary>
        <pre>${escape(record.resultReport())}</pre>
        <pre>${escape(record.requestLog() ?: "")}</pre>
        <pre>${escape(record.responseLog() ?: "")}</pre>
        </details>
    """.trimIndent()

    /**
     * & is replaced first, so the & of the entities added by the later replacements is not escaped
     * a second time.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
