// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.dao;

/** The kinds of design metadata. */
public enum MetaCategory {
    Form
}
