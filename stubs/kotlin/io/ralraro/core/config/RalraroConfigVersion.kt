// Stand-in for the io.ralraro.core library (not available): config file versions.
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig

enum class RalraroConfigVersion(val value: Int) {
    VERSION_1(1),
    VERSION_2(2),
    VERSION_3(3);

    companion object {
        private val latest = VERSION_3

        /**
         * The sources already have the latest shape, so only the version is set.
         */
        fun convertToLatestVersionedConfig(config: RalraroConfig): RalraroConfig = config.copy(version = latest.value)
    }
}
