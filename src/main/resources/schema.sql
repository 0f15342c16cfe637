CREATE TABLE t_fa_card_dynamic (fid BIGINT PRIMARY KEY, frealcardid BIGINT, fassetbookid BIGINT, fdepreuseid BIGINT,
  fdate DATE, fentityname VARCHAR(50), fchangebillid BIGINT);
