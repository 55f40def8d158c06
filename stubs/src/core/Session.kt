// Stand-in type for the session core library's Session; nothing calls any member.
package core

/**
 * Declares no members, so it serves only as a type.
 */
interface Session
