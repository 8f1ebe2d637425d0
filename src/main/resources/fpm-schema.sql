-- Tables that the project's own SQL (kd.bos.db.DB) reads and writes, run once on the embedded H2 database.
CREATE TABLE IF NOT EXISTS t_fpm_report (
    fid BIGINT PRIMARY KEY,
    fbillstatus VARCHAR(10),
    fplanstatus VARCHAR(10),
    fzeroreport VARCHAR(10),
    fsummaryconfigsnpid BIGINT
);

CREATE TABLE IF NOT EXISTS t_fpm_reportdatamain (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    famountunit VARCHAR(20),
    feffectflag VARCHAR(10),
    fplanamt DECIMAL(23, 10) DEFAULT 0,
    freportplanamt DECIMAL(23, 10) DEFAULT 0,
    forgplanamt DECIMAL(23, 10) DEFAULT 0,
    fplanreferenceamt DECIMAL(23, 10) DEFAULT 0,
    flockamt DECIMAL(23, 10) DEFAULT 0,
    frealamt DECIMAL(23, 10) DEFAULT 0,
    fprecalcrealamt DECIMAL(23, 10) DEFAULT 0,
    fholdlockamt DECIMAL(23, 10) DEFAULT 0,
    fholdrealamt DECIMAL(23, 10) DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_fpm_report_auxiliary (
    fid BIGINT,
    freportdataid BIGINT,
    fbdtype VARCHAR(100),
    fcontent VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_fpm_report_sumrecord (
    fid BIGINT,
    fsumorgreportid BIGINT,
    fsumstatus VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_fpm_reportplansum (
    fid BIGINT PRIMARY KEY,
    fplanstatus VARCHAR(10),
    fsubplannum INT DEFAULT 0,
    fsubsumplannum INT DEFAULT 0,
    freportedplannum INT DEFAULT 0,
    funreportedplannum INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_fpm_executeplan (
    fid BIGINT PRIMARY KEY,
    fdeleteflag VARCHAR(10),
    fplanexecuteop VARCHAR(20),
    fexecuteoperatorstatus VARCHAR(20),
    faclremainamt DECIMAL(23, 10) DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_fpm_executeplan_e (
    fid BIGINT PRIMARY KEY,
    fexecuteinfo VARCHAR(4000),
    frelaterecordid BIGINT,
    foriginalrecordid BIGINT
);

CREATE TABLE IF NOT EXISTS t_fpm_inspection_log (
    fid BIGINT PRIMARY KEY,
    frepairresult VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_fpm_inspect_log_cons (
    fid BIGINT PRIMARY KEY,
    frepairresult VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_fpm_inspect_log_record (
    fid BIGINT,
    fexecrecordid BIGINT,
    frepairresult VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_fpm_fpmbillgenrecord (
    fid BIGINT,
    fseq INT DEFAULT 0,
    fexectime TIMESTAMP,
    fexecresult VARCHAR(20),
    fexecresultdetail VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS t_fpm_dim_seq (
    fid BIGINT PRIMARY KEY,
    fbodysystem BIGINT,
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_fpm_orgreporttype (
    fid BIGINT PRIMARY KEY,
    fenable CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_fpm_bodysysmanage (
    fid BIGINT PRIMARY KEY,
    fsource VARCHAR(50),
    fapptype VARCHAR(50),
    fapptypevalue VARCHAR(200)
);

-- Local transaction-message table of control records for route key "fpm" (ControlLocalMessageManager);
-- its own create SQL is written for the host's database and is skipped once the table exists.
CREATE TABLE IF NOT EXISTS t_fpm_ctr_record_fpm (
    fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fentitytype VARCHAR(100) DEFAULT ' ' NOT NULL,
    fcreate_time TIMESTAMP
);
