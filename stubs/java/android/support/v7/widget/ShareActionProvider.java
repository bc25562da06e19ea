/*
 * Stand-in for the appcompat-v7 support library's ShareActionProvider, which no reachable registry
 * serves. The app only declares a field of this type, so the class is declared only.
 */
package android.support.v7.widget;

/**
 * Unlike appcompat's, this is not an ActionProvider.
 */
public class ShareActionProvider {
}
