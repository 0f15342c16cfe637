CREATE TABLE t_fa_card_dynamic (fid BIGINT PRIMARY KEY, frealcardid BIGINT, fassetbookid BIGINT, fdepreuseid BIGINT,
  fdate DATE, fentityname VARCHAR(50), fchangebillid BIGINT);
CREATE TABLE t_fa_card_real (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fbarcode VARCHAR(100), forgid BIGINT, fnumber VARCHAR(50));
CREATE TABLE t_fa_barcode_upgrade_log (fid BIGINT PRIMARY KEY, fstatus VARCHAR(1), fenddate TIMESTAMP, ferrmsg_tag CLOB);
CREATE TABLE t_fa_barcode_upgrade_rec (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, frealcardid BIGINT, foldbarcode VARCHAR(100), fnewbarcode VARCHAR(100));
CREATE TABLE t_fa_assetbook (fid BIGINT PRIMARY KEY, forgid BIGINT, fdepreuse BIGINT, fenableperiodid BIGINT,
  fcurrentperiodid BIGINT);
CREATE TABLE t_fa_depre (fassetbookid BIGINT, fdepreuseid BIGINT, fperiodid BIGINT, fdeprestatus VARCHAR(1),
  fauditdate TIMESTAMP, fauditorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fcreatorid BIGINT);
CREATE TABLE t_fa_disdepre_log (fid BIGINT PRIMARY KEY, fassetbookid BIGINT, fperiodid BIGINT, fstatus VARCHAR(1),
  fcreatetime TIMESTAMP, fcreatorid BIGINT, fismanual VARCHAR(1), ffromentityname VARCHAR(50), fisnew VARCHAR(1));
CREATE TABLE T_FA_CARD_FIN (fid BIGINT PRIMARY KEY, frealcardid BIGINT, fnumber VARCHAR(50), fdepremethodid BIGINT,
  fbillstatus VARCHAR(1), forg BIGINT, fdepreuseid BIGINT, fendperiodid BIGINT, fbizperiodid BIGINT,
  fisneeddepre VARCHAR(1), fclearperiodid BIGINT DEFAULT 0, fusedeptid BIGINT, foriginalval DECIMAL(23, 2) DEFAULT 0,
  faccumdepre DECIMAL(23, 2) DEFAULT 0, fpreresidualval DECIMAL(23, 2) DEFAULT 0, fpreusingamount INT DEFAULT 0, fassetbookid BIGINT, fperiodid BIGINT);
CREATE TABLE t_fa_depre_detail (forgid BIGINT, fdepreuseid BIGINT, fassetbookid BIGINT, fperiodid BIGINT,
  ffincardid BIGINT, fusedeptid BIGINT, famount DECIMAL(23, 2));
CREATE TABLE t_fa_mutex (fentity VARCHAR(50), fgroupid VARCHAR(50), fopkey VARCHAR(50), fdataid BIGINT,
  PRIMARY KEY (fentity, fgroupid, fopkey, fdataid));
