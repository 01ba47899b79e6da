// Stand-in for the finance base-data module's flex join types: AUTO keeps rows without the flex
// (outer join), FORCE_INNER keeps only rows that have it.
package kd.fi.bd.enums;

public enum OrmJoinType {
    AUTO, FORCE_INNER
}
