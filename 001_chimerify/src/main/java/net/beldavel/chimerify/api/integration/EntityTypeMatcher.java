/*
 * Tests entity type ids against a rule, with factories for a matcher that never matches and for
 * exact, prefix, namespace and regex matchers. Each argument is normalized once when its matcher
 * is built, and each candidate is normalized on every call; both are trimmed and lower-cased, and
 * null becomes an empty string. Each built-in kind reports a fixed priority (exact 100, regex 80,
 * prefix 60, namespace 40, otherwise 0) and a describe() label that starts with its kind.
 */
package net.beldavel.chimerify.api.integration;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Entity type-id matcher used by integration profiles.
 */
@FunctionalInterface
public interface EntityTypeMatcher {
    boolean matches(String entityTypeId);

    default String describe() {
        return "custom";
    }

    default int priority() {
        return 0;
    }

    static EntityTypeMatcher none() {
        return new EntityTypeMatcher() {
            @Override
            public boolean matches(String entityTypeId) {
                return false;
            }

            @Override
            public String describe() {
                return "none";
            }
        };
    }

    static EntityTypeMatcher exact(String entityTypeId) {
        String expected = normalize(entityTypeId);
        return new EntityTypeMatcher() {
            @Override
            public boolean matches(String candidate) {
                // An empty expected id never matches, so exact(null) behaves like none(), while
                // exact(" Mod:Wolf ") matches "mod:wolf".
                return !expected.isEmpty() && expected.equals(normalize(candidate));
            }

            @Override
            public String describe() {
                return "exact:" + expected;
            }

            @Override
            public int priority() {
                return 100;
            }
        };
    }

    static EntityTypeMatcher prefix(String prefix) {
        String normalizedPrefix = normalize(prefix);
        return new EntityTypeMatcher() {
            @Override
            public boolean matches(String candidate) {
                String normalizedCandidate = normalize(candidate);
                // Plain startsWith on normalized text, so prefix "mod:wolf" also accepts
                // "mod:wolfling"; an empty prefix matches nothing.
                return !normalizedPrefix.isEmpty() && normalizedCandidate.startsWith(normalizedPrefix);
            }

            @Override
            public String describe() {
                return "prefix:" + normalizedPrefix;
            }

            @Override
            public int priority() {
                return 60;
            }
        };
    }

    static EntityTypeMatcher namespace(String namespace) {
        String normalizedNamespace = normalize(namespace);
        return new EntityTypeMatcher() {
            @Override
            public boolean matches(String candidate) {
                String normalizedCandidate = normalize(candidate);
                if (normalizedNamespace.isEmpty() || normalizedCandidate.isEmpty()) {
                    return false;
                }
                int split = normalizedCandidate.indexOf(':');
                // A split of -1 means there is no colon and 0 means a leading colon, and both are
                // rejected; "mod:wolf" splits at 3, so "mod" is compared.
                if (split <= 0) {
                    return false;
                }
                return normalizedNamespace.equals(normalizedCandidate.substring(0, split));
            }

            @Override
            public String describe() {
                return "namespace:" + normalizedNamespace;
            }

            @Override
            public int priority() {
                return 40;
            }
        };
    }

    static EntityTypeMatcher regex(String regex) {
        // A null regex becomes "$", which matches only an empty normalized candidate, such as null
        // or blank input.
        Pattern pattern = Pattern.compile(regex != null ? regex : "$");
        return new EntityTypeMatcher() {
            @Override
            public boolean matches(String candidate) {
                // The whole normalized id must match, and candidates are lower-cased, so patterns
                // should be written for lower-case input.
                return pattern.matcher(normalize(candidate)).matches();
            }

            @Override
            public String describe() {
                return "regex:" + pattern.pattern();
            }

            @Override
            public int priority() {
                return 80;
            }
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
