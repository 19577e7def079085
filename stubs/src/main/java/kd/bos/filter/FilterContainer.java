/* Stand-in for the host platform's API (kd.bos): a list's filter panel. */
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterContainer extends Container {
}
