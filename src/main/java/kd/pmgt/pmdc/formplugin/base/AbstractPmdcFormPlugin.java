/*
 * Base of this module's plain form plug-ins.
 */
package kd.pmgt.pmdc.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractPmdcFormPlugin extends AbstractFormPlugin {
}
