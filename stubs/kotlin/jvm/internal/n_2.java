/*
 * Stand-in for an obfuscated Kotlin standard-library class (a mutable flag shared with a lambda);
 * it holds the one flag "finished" that the wake-up alarm's finish step and fallback share.
 */
package kotlin.jvm.internal;

public final class n_2 {
    public boolean finished;
}
