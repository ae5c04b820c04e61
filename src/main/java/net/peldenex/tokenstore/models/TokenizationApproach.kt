package net.peldenex.tokenstore.models

/**
 * Tree node: a token together with its child approaches and the delimiter between the children.
 */
class TokenizationApproach {

    /**
     * The token and childrenDelimiter can be replaced after construction, but the children list
     * itself is fixed and is only mutated in place.
     */
    var token: Token
    var childrenDelimiter: Char?
    val children: ArrayList<TokenizationApproach>

    constructor(token: Token, childrenDelimiter: Char?) {
        this.token = token
        this.childrenDelimiter = childrenDelimiter
        this.children = ArrayList<TokenizationApproach>()
    }
}
