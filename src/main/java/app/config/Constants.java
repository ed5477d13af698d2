/*
 * Holds one package-private string constant for the config package.
 */
package app.config;

class Constants {
    static final String VALUE = "";
}
