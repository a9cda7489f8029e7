-- Application tables (PostgreSQL). Applied at every start: each statement is idempotent.

-- task_info: main tasks and sub-tasks (TaskEntity)
CREATE TABLE IF NOT EXISTS task_info (
    task_id              varchar(64) PRIMARY KEY,
    task_type            varchar(32),
    status               varchar(32),
    priority             integer DEFAULT 5,
    biz_id               varchar(128),
    biz_type             varchar(64),
    app_key              varchar(128),
    input_params         text,
    result               text,
    result_file_path     varchar(1000),
    result_file_name     varchar(500),
    result_file_size     bigint,
    error_message        text,
    retry_count          integer DEFAULT 0,
    max_retry_count      integer,
    next_retry_time      timestamp(6),
    callback_url         varchar(1000),
    callback_status      varchar(32),
    callback_retry_count integer DEFAULT 0,
    create_time          timestamp(6),
    start_time           timestamp(6),
    end_time             timestamp(6),
    update_time          timestamp(6),
    file_expire_time     timestamp(6),
    duration             bigint,
    executor_node        varchar(64),
    remark               varchar(1000),
    source_datasource_id bigint,
    target_datasource_id bigint,
    datasource_category  integer,
    parent_task_id       varchar(64),
    directory_id         bigint,
    chain_id             varchar(64),
    current_step_index   integer,
    current_step         varchar(64),
    step_results         text,
    ofd_file_path        varchar(1000),
    semantic_result_path varchar(1000),
    need_semantic        boolean,
    need_sign            boolean,
    need_ocr             boolean,
    progress             integer DEFAULT 0,
    deleted              integer NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_task_info_status ON task_info (status, priority, create_time);
CREATE INDEX IF NOT EXISTS idx_task_info_parent ON task_info (parent_task_id);
CREATE INDEX IF NOT EXISTS idx_task_info_retry ON task_info (next_retry_time);
CREATE INDEX IF NOT EXISTS idx_task_info_biz ON task_info (biz_id);

-- task_log: task execution logs (TaskLogEntity)
CREATE TABLE IF NOT EXISTS task_log (
    id            bigint PRIMARY KEY,
    task_id       varchar(64),
    log_type      varchar(32) NOT NULL,
    level         varchar(16),
    action        varchar(200),
    status        varchar(32),
    message       text,
    request_data  text,
    response_data text,
    duration      bigint,
    stack_trace   text,
    create_time   timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_task_log_task ON task_log (task_id, create_time);

-- business_report_record: index (med-index) report results (BusinessReportRecordEntity)
CREATE TABLE IF NOT EXISTS business_report_record (
    id               bigint PRIMARY KEY,
    bus_code         varchar(128),
    bus_type_code    varchar(128),
    bus_type_name    varchar(200),
    ecard_id         varchar(128),
    zhlx             varchar(32),
    zjhm             varchar(64),
    doc_id           varchar(128),
    hzxm             varchar(100),
    report_id        varchar(128),
    state            integer,
    failure_reason   text,
    retry_count      integer,
    register_index   text,
    create_date      timestamp(6) DEFAULT now(),
    save_path        varchar(500),
    task_id          varchar(64),
    ofd_file_path    varchar(1000),
    ofd_page_number  integer,
    business_line_id bigint,
    status           integer,
    create_time      timestamp(6),
    update_time      timestamp(6),
    yljgdm           varchar(64),
    zjlx             varchar(32),
    update_date      timestamp(6),
    ext_info         text
);
CREATE INDEX IF NOT EXISTS idx_business_report_record_task ON business_report_record (task_id);

-- sync_outbound_record: downstream sync notifications (SyncOutboundRecordEntity)
CREATE TABLE IF NOT EXISTS sync_outbound_record (
    id                bigint PRIMARY KEY,
    task_id           varchar(64) NOT NULL,
    main_task_id      varchar(64),
    source            varchar(16),
    target_code       varchar(64) NOT NULL,
    target_url        varchar(1000),
    doc_id            varchar(128),
    file_id           varchar(128),
    index_id          varchar(128),
    report_id         varchar(128),
    result_file_path  varchar(1000),
    result_file_name  varchar(500),
    result_file_size  bigint,
    result_page_count integer,
    storage_type      varchar(16),
    storage_path      varchar(1000),
    sm4_key_hex       varchar(128),
    sm3_hash          varchar(128),
    payload           text,
    status            varchar(16),
    retry_count       integer DEFAULT 0,
    error_message     text,
    response_body     text,
    next_retry_time   timestamp(6),
    end_time          timestamp(6),
    create_time       timestamp(6),
    update_time       timestamp(6),
    CONSTRAINT uk_sync_outbound_task_target UNIQUE (task_id, target_code)
);
CREATE INDEX IF NOT EXISTS idx_sync_outbound_retry ON sync_outbound_record (status, next_retry_time);

-- monitor_directory (MonitorDirectoryEntity). enabled is boolean for the entity and the MP wrappers;
-- MonitorDirectoryMapper's raw SQL compares it with 1, served by the operator boolean = integer below.
CREATE TABLE IF NOT EXISTS monitor_directory (
    id               bigint PRIMARY KEY,
    directory_path   varchar(500),
    directory_name   varchar(200),
    file_pattern     varchar(200),
    process_type     varchar(20),
    template_id      bigint,
    business_line_id bigint,
    data_set_id      bigint,
    output_directory varchar(500),
    enabled          boolean,
    status           integer,
    create_time      timestamp(6),
    update_time      timestamp(6),
    remark           varchar(500),
    event_types      varchar(200)
);
CREATE OR REPLACE FUNCTION bool_eq_int(boolean, integer) RETURNS boolean
    LANGUAGE sql IMMUTABLE AS 'SELECT $1 = ($2 <> 0)';
DO 'BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_operator WHERE oprname = ''='' AND oprleft = ''boolean''::regtype AND oprright = ''integer''::regtype) THEN
        CREATE OPERATOR = (LEFTARG = boolean, RIGHTARG = integer, FUNCTION = bool_eq_int);
    END IF;
END';

-- schedule_job: scheduled collection jobs (ScheduleJobEntity). status 1 = enabled/scheduled, 0 = paused.
CREATE TABLE IF NOT EXISTS schedule_job (
    job_id            bigint PRIMARY KEY,
    name              varchar(200),
    bean_name         varchar(100),
    params            text,
    cron_expression   varchar(100),
    type              integer,
    data_start_time   timestamp(6),
    data_end_time     timestamp(6),
    register_index_id bigint,
    data_set_id       bigint,
    template_id       bigint,
    process_type      varchar(20),
    time_increment    integer,
    status            integer,
    remark            varchar(500),
    create_time       timestamp(6),
    storage_mode      varchar(10),
    datasource_id     bigint,
    table_name        varchar(128),
    view_name         varchar(128),
    auto_create_table boolean
);

-- schedule_job_log: one row per scheduled run (ScheduleJobLogEntity, ScheduleJobLogRecorder). status 1 ok, 0 failed.
CREATE TABLE IF NOT EXISTS schedule_job_log (
    log_id      bigint PRIMARY KEY,
    job_id      bigint,
    bean_name   varchar(100),
    params      varchar(4000),
    status      integer,
    error       varchar(2000),
    times       integer,
    create_time timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_schedule_job_log_job ON schedule_job_log (job_id, create_time);

-- schedule_http_source: HTTP source of an html job, pulled by HttpPullFetcher (HttpSourceEntity).
CREATE TABLE IF NOT EXISTS schedule_http_source (
    id            bigint PRIMARY KEY,
    job_id        bigint,
    source_name   varchar(200),
    url           varchar(1000),
    method        varchar(10),
    headers       text,
    body          text,
    items_path    varchar(200),
    url_field     varchar(100),
    id_field      varchar(100),
    name_field    varchar(100),
    cursor_param  varchar(100),
    enabled       boolean DEFAULT true,
    create_time   timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_schedule_http_source_job ON schedule_http_source (job_id);

-- schedule_pull_cursor: last item id pulled per HTTP source (PullCursorEntity).
CREATE TABLE IF NOT EXISTS schedule_pull_cursor (
    id           bigint PRIMARY KEY,
    source_id    bigint,
    job_id       bigint,
    cursor_value varchar(500),
    update_time  timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_schedule_pull_cursor_source ON schedule_pull_cursor (source_id);

-- cj_data_model_field_bind_sql: data-set field to datasource column binds; field_id NULL = model-level row
-- (CjDataModelFieldBindSqlEntity; also the job-level field binds of ScheduleJobStorageServiceImpl).
CREATE TABLE IF NOT EXISTS cj_data_model_field_bind_sql (
    id             bigint PRIMARY KEY,
    model_id       bigint NOT NULL,
    field_id       bigint,
    ds_id          bigint,
    ds_table_name  varchar(200),
    ds_col_name    varchar(200),
    ds_col_type    varchar(100),
    jsonb_key      varchar(200),
    sql_where      text,
    remark         varchar(500),
    state          integer DEFAULT 0,
    create_by_id   varchar(64),
    create_by_name varchar(100),
    create_by_time timestamp(6),
    update_by_id   varchar(64),
    update_by_name varchar(100),
    update_by_time timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_cj_data_model_field_bind_sql_model ON cj_data_model_field_bind_sql (model_id);

-- business_line: two-level business lines (BusinessLineEntity). parent_id NULL/0 = first level.
-- template_ids / data_set_ids: JSON arrays of ids; template_data_set_bind: JSON array of bind trees.
CREATE TABLE IF NOT EXISTS business_line (
    id                     bigint PRIMARY KEY,
    name                   varchar(200),
    code                   varchar(64),
    parent_id              bigint DEFAULT 0,
    parent_code            varchar(64),
    state                  integer DEFAULT 1,
    remark                 varchar(500),
    template_ids           text,
    data_set_ids           text,
    template_data_set_bind text,
    create_by_id           varchar(64),
    create_by_name         varchar(100),
    create_by_time         timestamp(6),
    update_by_id           varchar(64),
    update_by_name         varchar(100),
    update_by_time         timestamp(6)
);
CREATE UNIQUE INDEX IF NOT EXISTS uk_business_line_parent_code_code ON business_line (parent_code, code);
CREATE INDEX IF NOT EXISTS idx_business_line_parent ON business_line (parent_id);

-- data_collection: data sets (models) (DataCollectionEntity). parent_id 0 = root; children are the
-- ARRAY/OBJECT sub data sets. doc_line_id = business_line.id. Physical table name = lower(name).
CREATE TABLE IF NOT EXISTS data_collection (
    id             bigint PRIMARY KEY,
    name           varchar(128),
    code           varchar(128),
    remark         varchar(500),
    state          integer DEFAULT 1,
    parent_id      bigint NOT NULL DEFAULT 0,
    doc_line_id    bigint,
    datasource_id  bigint,
    source_type    varchar(16),
    create_table   boolean,
    create_by_id   varchar(64),
    create_by_name varchar(100),
    create_by_time timestamp(6),
    update_by_id   varchar(64),
    update_by_name varchar(100),
    update_by_time timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_data_collection_parent ON data_collection (parent_id, name);
CREATE INDEX IF NOT EXISTS idx_data_collection_line ON data_collection (doc_line_id);

-- cj_data_model_field: fields of a data set (DataFieldEntity). type: 0 FIELD, 1 ARRAY, 2 TEXT, 3 OBJECT.
-- fk_model_id marks the main_id column of a sub data set (parent data set id).
CREATE TABLE IF NOT EXISTS cj_data_model_field (
    id             bigint PRIMARY KEY,
    model_id       bigint NOT NULL,
    name           varchar(128),
    type           integer,
    remark         varchar(500),
    def_value      varchar(1000),
    state          integer DEFAULT 1,
    fk_model_id    bigint,
    pk_field_id    bigint,
    create_by_id   varchar(64),
    create_by_name varchar(100),
    create_by_time timestamp(6),
    update_by_id   varchar(64),
    update_by_name varchar(100),
    update_by_time timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_cj_data_model_field_model ON cj_data_model_field (model_id, create_by_time);

-- cj_data_model_field_bind_pl: data-set field to template table/column binds (CjDataModelFieldBindPlEntity).
CREATE TABLE IF NOT EXISTS cj_data_model_field_bind_pl (
    id             bigint PRIMARY KEY,
    model_id       bigint,
    field_id       bigint,
    pl_table_name  varchar(200),
    pl_col_name    varchar(200),
    pl_col_type    varchar(100),
    pl_where       text,
    remark         varchar(500),
    state          integer DEFAULT 0,
    create_by_id   varchar(64),
    create_by_name varchar(100),
    create_by_time timestamp(6),
    update_by_id   varchar(64),
    update_by_name varchar(100),
    update_by_time timestamp(6)
);

-- datasource: business database connections (DatasourceEntity); one Hikari pool per id in
-- DynamicDataSourceService. schema_name = database name; pattern = PostgreSQL schema (default public).
-- state: 1 enabled, 0 disabled; category: 0 source, 1 target, 2 both.
CREATE TABLE IF NOT EXISTS datasource (
    id                 bigint PRIMARY KEY,
    name               varchar(128),
    db_type            varchar(32),
    host               varchar(255),
    port               varchar(10),
    username           varchar(128),
    password           varchar(256),
    schema_name        varchar(128),
    pattern            varchar(128),
    charset            varchar(32),
    timezone           varchar(32),
    ssl_enabled        integer,
    connection_timeout bigint,
    read_timeout       bigint,
    max_pool_size      integer,
    min_idle           integer,
    state              integer DEFAULT 1,
    category           integer,
    remark             varchar(500),
    create_time        timestamp(6),
    update_time        timestamp(6)
);

-- register_index_mapping: data set to med-index register-index JSON mapping (RegisterIndexMappingEntity).
CREATE TABLE IF NOT EXISTS register_index_mapping (
    id                  bigint PRIMARY KEY,
    name                varchar(200),
    data_collection_id  bigint,
    business_line_id    bigint,
    reg_index_json      text,
    bind_reg_index_json text,
    state               integer DEFAULT 1,
    create_date         timestamp(6),
    update_date         timestamp(6)
);
CREATE INDEX IF NOT EXISTS idx_register_index_mapping_collection ON register_index_mapping (data_collection_id);

-- cj_template: templates (TemplateEntity). state 0 init, 1 normal, 9 deleted; engine_type 1 FastConver,
-- 2 SC_OFDDev; path = FastConver file under agent.youhong.template.path; ot_path = .ot file name under
-- agent.ofddev.template-dir; output_format text ("ofd"/"pdf").
CREATE TABLE IF NOT EXISTS cj_template (
    id                 bigint PRIMARY KEY,
    name               varchar(200),
    state              integer DEFAULT 0,
    type               integer,
    path               varchar(500),
    template_data_xml  text,
    template_data_tree text,
    bind_result_data   text,
    data_set_id        bigint,
    generate_type      integer,
    data_items         text,
    remark             varchar(500),
    create_date        timestamp(6),
    update_date        timestamp(6),
    engine_type        integer,
    ot_path            varchar(500),
    schema_json        text,
    bind_schema        text,
    output_format      varchar(10),
    template_config    text
);
CREATE INDEX IF NOT EXISTS idx_cj_template_data_set ON cj_template (data_set_id);
