/*
 * Root picocli command grouping the test, generate, examples, validate and mock subcommands; run
 * without one, it does nothing and returns 0. INHERIT scope passes its help and version options
 * down to every subcommand.
 */
package io.ralraro.arazzo.internal.cli

import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(name = "ralraro-arazzo",
    subcommands = [TestCommand::class, GenerateCommand::class, ExamplesCommand::class, ValidateCommand::class, MockCommand::class],
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Ralraro Arazzo command-line support"],
    scope = CommandLine.ScopeType.INHERIT)
class RalraroArazzoCommand : Callable<Int> {
    override fun call(): Int {
        return execute()
    }
    fun execute(): Int {
        return ExitCode.SUCCESS.code
    }
}
