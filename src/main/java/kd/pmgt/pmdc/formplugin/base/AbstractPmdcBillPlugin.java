/*
 * Base of this module's bill plug-ins. It listens to lookups (F7) of the fields a subclass
 * registers it on; beforeF7Select does nothing until a subclass overrides it.
 */
package kd.pmgt.pmdc.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class AbstractPmdcBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
}
