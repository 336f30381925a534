/*
 * Empty class with no members beyond those inherited from Object.
 */
package s.f.erp.utils.fs.watcher;

public class CFDIWrapper extends Object{
}
