package kd.fi.fa.business;

/** The business status of a real card; a card is free for a new bill only while READY. */
public enum BizStatusEnum {
    READY
}
