// Stand-in type for the session core library's Callback; nothing calls any member.
package callback

/**
 * Declares no members, so it serves only as a type.
 */
interface Callback
