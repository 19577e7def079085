/* Stand-in for the host platform's API (kd.bos): a named metadata element. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
