CREATE TABLE t_fa_card_dynamic (fid BIGINT PRIMARY KEY, frealcardid BIGINT, fassetbookid BIGINT, fdepreuseid BIGINT,
  fdate DATE, fentityname VARCHAR(50), fchangebillid BIGINT);
CREATE TABLE t_fa_card_real (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fbarcode VARCHAR(100));
CREATE TABLE t_fa_barcode_upgrade_log (fid BIGINT PRIMARY KEY, fstatus VARCHAR(1), fenddate TIMESTAMP, ferrmsg_tag CLOB);
CREATE TABLE t_fa_barcode_upgrade_rec (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, frealcardid BIGINT, foldbarcode VARCHAR(100), fnewbarcode VARCHAR(100));
