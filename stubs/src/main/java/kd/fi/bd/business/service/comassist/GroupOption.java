// Stand-in for the finance base-data module's common-assist group option.
package kd.fi.bd.business.service.comassist;

public enum GroupOption {
    COMMON
}
