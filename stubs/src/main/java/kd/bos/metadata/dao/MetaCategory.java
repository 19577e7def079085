/* Stand-in for the host platform's API (kd.bos): kinds of metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
