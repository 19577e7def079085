/*
 * Base of the project modules' tree list plug-ins.
 */
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {
}
