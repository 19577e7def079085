/*
 * Base of this module's list plug-ins.
 */
package kd.pmgt.pmdc.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractPmdcListPlugin extends AbstractListPlugin {
}
