/*
 * Builds a new DbManager for the given EngineType on every call; nothing is cached, so each caller
 * owns its instance.
 */
package net.peldenex.tokenstore.engines

import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.contracts.TokenStringCodecFactory
import net.peldenex.tokenstore.engines.sqlite.SQLiteDbManager
import net.peldenex.tokenstore.engines.test.TestDbManager

/**
 * Creates a new DB manager instance for the given engine type.
 */
class DbManagerFactory {

    companion object {

        fun getDbManager(
            engineType: EngineType,
            encoding: Int,
            tokenStringCodecFactory: TokenStringCodecFactory? = null,
            textTokenizer: TextTokenizer? = null
        ): DbManager {
            // The when is an expression, so it must cover every EngineType, and a new constant
            // needs a branch here.
            return when (engineType) {
                EngineType.Test -> {
                    return TestDbManager()
                }
                EngineType.SQLite -> {
                    // Only this branch uses encoding, the codec factory and the tokenizer; its
                    // second argument is always null.
                    return SQLiteDbManager(encoding, null, tokenStringCodecFactory, textTokenizer)
                }
            }
        }
    }
}
