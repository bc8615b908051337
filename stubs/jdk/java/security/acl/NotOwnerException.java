/*
 * Stand-in for java.security.acl.NotOwnerException, which current JDKs no longer ship.
 * Compiled into target/patch and patched into java.base (see pom.xml).
 */
package java.security.acl;

public class NotOwnerException extends Exception {
    public NotOwnerException() {
    }
}
