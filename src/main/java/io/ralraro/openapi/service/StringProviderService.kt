/*
 * Supplies strings for scalar patterns by forwarding each call unchanged to a FakerService and
 * returning its result, which may be null.
 */
package io.ralraro.openapi.service

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.pattern.ScalarType
import io.ralraro.openapi.internal.generation.faker.FakerService

class StringProviderService(private val fakerService: FakerService): StringProvider {
    /**
     * Builds a default FakerService when none is passed in.
     */
    constructor(): this(FakerService())

    override fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? {
        return fakerService.getFor(pattern, resolver, path)
    }
}
