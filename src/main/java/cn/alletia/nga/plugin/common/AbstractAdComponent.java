/*
 * Empty abstract base class that declares no state or behavior.
 */
package cn.alletia.nga.plugin.common;

public abstract class AbstractAdComponent {
}
