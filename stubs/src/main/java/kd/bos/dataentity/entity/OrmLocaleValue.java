// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.entity;

/** The text per language that a stored localetext field holds (every LocaleString of the stand-in). */
public interface OrmLocaleValue extends ILocaleString {
}
