package net.peldenex.tokenstore.extras

// Type aliases - they help to mentally differentiate params (ints) so that when dealing with numbers we ask ourselves
// whether it is size, price, entry id or token id.

typealias TokenIdInt = Int
typealias EntryId = Int
