/* Stand-in for the host platform's API (kd.bos): a logger; the plug-ins only hold one. */
package kd.bos.logging;

public interface Log {
}
