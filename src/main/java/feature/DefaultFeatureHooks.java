/*
 * Adds no overrides, so every hook keeps the base class's neutral default.
 */
package feature;

public class DefaultFeatureHooks extends FeatureHooks {
}
