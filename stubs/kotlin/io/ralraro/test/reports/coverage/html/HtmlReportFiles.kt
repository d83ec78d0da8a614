// Stand-in for the io.ralraro.test library (not available): copies a classpath resource into a report directory.
package io.ralraro.test.reports.coverage.html

import java.io.File

/**
 * Copies the classpath resource [resource] to [name] under [dir], creating parent directories.
 */
fun loadFileFromClasspathAndSaveIt(resource: String, dir: String, name: String) {
    val input = Thread.currentThread().contextClassLoader?.getResourceAsStream(resource)
        ?: object {}.javaClass.classLoader.getResourceAsStream(resource)
        ?: throw IllegalArgumentException("Resource not found on classpath: $resource")
    val target = File(dir, name).apply { parentFile.mkdirs() }
    input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
}
