/*
 * Marks the starter's UI package: the starters find this package's resources, such as logo.png,
 * through this class's loader.
 */
package nc.starter.ui;

public class NCLauncher {
}
