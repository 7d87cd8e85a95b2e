-- Schema of the workflow database for H2 in MODE=MSSQLServer (tables, keys, views, seed rows).
-- Every statement may run again on an existing database: twf.ini's DBADriverUrl runs this file
-- with INIT=RUNSCRIPT each time the DB adapter opens a connection, so a fresh data/ folder gets
-- the schema on the first start and an existing one is left as it is.
-- Deletes of a process definition or instance rely on the ON DELETE CASCADE keys below.

CREATE TABLE IF NOT EXISTS Version (
    version VARCHAR(32) NOT NULL,
    build VARCHAR(32)
);
INSERT INTO Version (version, build) SELECT '1.0', '1' WHERE NOT EXISTS (SELECT 1 FROM Version);

-- Next free id per object kind (DbAdapterImpl.getMaxId; objectType = DbUtilities.getTableName).
CREATE TABLE IF NOT EXISTS MaxId (
    objectType VARCHAR(64) NOT NULL PRIMARY KEY,
    nextId BIGINT NOT NULL
);
INSERT INTO MaxId (objectType, nextId) SELECT t.objectType, 1 FROM (VALUES
    ('ArrowType'), ('ArrowDefinition'), ('ArrowInstance'), ('ActivityType'), ('ActivityDefinition'),
    ('ActivityInstance'), ('ProcessType'), ('ProcessInstance'), ('ProcessDataSet'),
    ('ProcessTimerDefinition'), ('ActivityTimerDefinition'), ('TimerType'), ('TimerInstance'),
    ('History'), ('WorkItem')) t(objectType)
    WHERE NOT EXISTS (SELECT 1 FROM MaxId m WHERE m.objectType = t.objectType);

CREATE TABLE IF NOT EXISTS ProcessType (
    processTypeId BIGINT NOT NULL PRIMARY KEY,
    hasInitScript BIT, hasCommitScript BIT, hasProcessOwnerScript BIT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    graphicsAttribute VARBINARY
);

CREATE TABLE IF NOT EXISTS ActivityType (
    activityTypeId BIGINT NOT NULL PRIMARY KEY,
    hasBodyScript BIT, hasWorkAssignmentScript BIT, hasEpilogueScript BIT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    graphicsAttribute VARBINARY
);

CREATE TABLE IF NOT EXISTS ArrowType (
    arrowTypeId BIGINT NOT NULL PRIMARY KEY,
    hasViewerScript BIT, hasServerScript BIT, isTimer BIT,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    graphicsAttribute VARBINARY,
    processTypeId BIGINT
);

CREATE TABLE IF NOT EXISTS ProcessDefinition (
    processDefinitionId BIGINT NOT NULL PRIMARY KEY,
    label VARCHAR(255),
    processTypeId BIGINT,
    templateIdentifier VARCHAR(255),
    owner VARCHAR(255),
    title VARCHAR(1024),
    description VARCHAR(4000),
    longRaw VARBINARY,
    state INT,
    processOwnerRole VARCHAR(255),
    majorVersion INT NULL,
    minorVersion INT NULL,
    parentVersion VARCHAR(32),
    versionComment VARCHAR(4000),
    creationTime TIMESTAMP,
    organization VARCHAR(255),
    flags INT,
    sequenceId INT
);

CREATE TABLE IF NOT EXISTS ProcessDefinitionVersion (
    label VARCHAR(255) NOT NULL PRIMARY KEY,
    publishedProcessDefinitionId BIGINT,
    latestMajorVersion INT,
    latestMinorVersion INT,
    latestProcessDefinitionId BIGINT
);

CREATE TABLE IF NOT EXISTS ActivityDefinition (
    activityDefinitionId BIGINT NOT NULL PRIMARY KEY,
    subProcessDefinitionId BIGINT,
    activityTypeId BIGINT,
    label VARCHAR(255),
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    activityRole VARCHAR(1024),
    longRaw VARBINARY,
    posX SMALLINT, posY SMALLINT,
    description VARCHAR(4000),
    subProcessDefinitionName VARCHAR(255),
    flags INT,
    customNodeType VARCHAR(255) NULL,
    subProcessDefinitionURI VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS ArrowDefinition (
    arrowDefinitionId BIGINT NOT NULL PRIMARY KEY,
    arrowTypeId BIGINT,
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    label VARCHAR(255),
    longRaw VARBINARY,
    description VARCHAR(4000),
    srcActivityDefinitionId BIGINT,
    targetActivityDefinitionId BIGINT,
    event VARCHAR(255),
    posX1 SMALLINT, posY1 SMALLINT, posX2 SMALLINT, posY2 SMALLINT
);

CREATE TABLE IF NOT EXISTS ProcessTimerDefinition (
    timerId BIGINT NOT NULL PRIMARY KEY,
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    label VARCHAR(255),
    data VARBINARY
);

CREATE TABLE IF NOT EXISTS ActivityTimerDefinition (
    timerId BIGINT NOT NULL PRIMARY KEY,
    activityDefinitionId BIGINT NOT NULL REFERENCES ActivityDefinition (activityDefinitionId) ON DELETE CASCADE,
    label VARCHAR(255),
    data VARBINARY,
    isDueDate BIT
);

CREATE TABLE IF NOT EXISTS ServerTimerDefinition (
    timerId BIGINT NOT NULL PRIMARY KEY,
    serverId BIGINT,
    label VARCHAR(255),
    data VARBINARY
);

-- Rows are inserted without a column list (9 values), so triggerDefinitionId, the name the
-- reads and deletes use for id, is an invisible copy of it.
CREATE TABLE IF NOT EXISTS TriggerDefinition (
    id BIGINT NOT NULL PRIMARY KEY,
    typeId INT,
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    activityDefinitionId BIGINT,
    state INT,
    label VARCHAR(255),
    description VARCHAR(4000),
    scripts CLOB,
    hint VARCHAR(4000),
    triggerDefinitionId BIGINT INVISIBLE GENERATED ALWAYS AS (id)
);

CREATE TABLE IF NOT EXISTS ProcessDataSetDefinition (
    name VARCHAR(255) NOT NULL,
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    type INT,
    attributes BIGINT,
    cubeNames VARCHAR(1024),
    aggregates VARCHAR(1024),
    PRIMARY KEY (name, processDefinitionId)
);

CREATE TABLE IF NOT EXISTS ActivityDataSetDefinition (
    name VARCHAR(255) NOT NULL,
    activityDefinitionId BIGINT NOT NULL,
    type INT,
    PRIMARY KEY (name, activityDefinitionId)
);

CREATE TABLE IF NOT EXISTS DataSetDefinitionValues (
    processDefinitionId BIGINT NOT NULL PRIMARY KEY REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    data VARBINARY
);

CREATE TABLE IF NOT EXISTS ProcessInstance (
    processInstanceId BIGINT NOT NULL PRIMARY KEY,
    processDefinitionId BIGINT NOT NULL REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE,
    parentId BIGINT,
    state INT,
    initiator VARCHAR(255),
    priority INT,
    createdTime TIMESTAMP NOT NULL,
    label VARCHAR(255),
    title VARCHAR(1024),
    description VARCHAR(4000),
    attachments VARBINARY,
    closedTime TIMESTAMP NULL,
    sequenceId INT,
    parentProcessURI VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS ProcessInstanceOwner (
    owner VARCHAR(255) NOT NULL,
    processInstanceId BIGINT NOT NULL REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    PRIMARY KEY (owner, processInstanceId)
);

CREATE TABLE IF NOT EXISTS ProcessDataSet (
    processInstanceId BIGINT NOT NULL PRIMARY KEY REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    longRaw VARBINARY
);

CREATE TABLE IF NOT EXISTS ActivityInstance (
    activityInstanceId BIGINT NOT NULL PRIMARY KEY,
    state INT,
    processInstanceId BIGINT NOT NULL REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    subProcessInstanceId BIGINT,
    activityDefinitionId BIGINT,
    longRaw VARBINARY,
    subProcessInstanceURI VARCHAR(1024),
    dueDateExpireTime TIMESTAMP NULL
);
CREATE INDEX IF NOT EXISTS actins_piid_idx ON ActivityInstance (processInstanceId);

CREATE TABLE IF NOT EXISTS ActivityDataSet (
    activityInstanceId BIGINT NOT NULL PRIMARY KEY,
    longRaw VARBINARY
);

CREATE TABLE IF NOT EXISTS ArrowInstance (
    arrowInstanceId BIGINT NOT NULL PRIMARY KEY,
    processInstanceId BIGINT NOT NULL REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    arrowDefinitionId BIGINT,
    state INT,
    srcActivityInstanceId BIGINT,
    targetActivityInstanceId BIGINT,
    label VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS arrins_piid_idx ON ArrowInstance (processInstanceId);
CREATE INDEX IF NOT EXISTS arrins_srcact_idx ON ArrowInstance (srcActivityInstanceId);

-- No key to ProcessInstance, as History below: a sub-process's or chained process's first
-- activity makes its work item on another connection before the transaction that created the
-- instance commits. Deleting an instance deletes its work items (DbConnectionImpl). An existing
-- database keeps its key (only missing tables are created).
CREATE TABLE IF NOT EXISTS WorkItem (
    workItemId BIGINT NOT NULL PRIMARY KEY,
    activityInstanceId BIGINT,
    responsible VARCHAR(255),
    state INT,
    createdTime TIMESTAMP,
    priority INT,
    label VARCHAR(255),
    processInstanceId BIGINT NOT NULL,
    choice VARCHAR(255) NULL
);
CREATE INDEX IF NOT EXISTS worins_piid_idx ON WorkItem (processInstanceId);
CREATE INDEX IF NOT EXISTS workitem_act_resp_idx ON WorkItem (activityInstanceId, responsible);

-- No key to ProcessInstance: a sub-process's first events are handled on another connection
-- before the transaction that created its instance commits, and H2 checks a key without waiting
-- for that transaction. Deleting an instance deletes its history rows (DbConnectionImpl).
CREATE TABLE IF NOT EXISTS History (
    historyId BIGINT NOT NULL PRIMARY KEY,
    eventCode INT,
    eventType VARCHAR(255),
    eventData VARBINARY,
    createdTime TIMESTAMP,
    responsible VARCHAR(255),
    isHandled INT,
    producerType INT,
    producerId BIGINT,
    consumerType INT,
    consumerId BIGINT,
    processInstanceId BIGINT NOT NULL,
    serverName VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS history_piid_idx ON History (processInstanceId);
CREATE INDEX IF NOT EXISTS history_ishandled_idx ON History (isHandled);
CREATE INDEX IF NOT EXISTS History_srvr_idx ON History (serverName);

CREATE TABLE IF NOT EXISTS TimerInstance (
    timerInstanceId BIGINT NOT NULL PRIMARY KEY,
    timerDefinitionId BIGINT,
    realTimeInMillis VARCHAR(32),
    deltaTimeInMillis VARCHAR(32),
    timerTypeId BIGINT,
    eventType VARCHAR(255),
    eventCode INT,
    eventData VARBINARY,
    timerTimeStamp TIMESTAMP,
    responsible VARCHAR(255),
    isHandled INT,
    producerType INT,
    producerId BIGINT,
    consumerType INT,
    consumerId BIGINT,
    processInstanceId BIGINT NOT NULL REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    serverName VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS timins_piid_idx ON TimerInstance (processInstanceId);

CREATE TABLE IF NOT EXISTS UdaValues (
    processInstanceId BIGINT NOT NULL REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE,
    udaName VARCHAR(255) NOT NULL,
    udaType INT,
    intValue INT,
    longValue BIGINT,
    floatValue REAL,
    stringValue VARCHAR(4000),
    booleanValue INT,
    PRIMARY KEY (processInstanceId, udaName)
);

CREATE TABLE IF NOT EXISTS UserProfile (
    userProfileId VARCHAR(255) NOT NULL PRIMARY KEY,
    userProfile VARBINARY
);

CREATE TABLE IF NOT EXISTS ArchivedProcessDefinition (
    id BIGINT NOT NULL PRIMARY KEY,
    label VARCHAR(255),
    xmlString CLOB
);

CREATE TABLE IF NOT EXISTS ArchivedProcessInstance (
    id BIGINT NOT NULL PRIMARY KEY,
    label VARCHAR(255),
    processDefinitionId BIGINT,
    timeCreated TIMESTAMP,
    timeCompleted TIMESTAMP,
    xmlString CLOB
);

-- Work item rows with the labels of their process instance and definition (DbWorkItem reads).
CREATE OR REPLACE VIEW WorkItemView AS
SELECT w.workItemId, w.activityInstanceId, w.responsible, w.state, w.label, w.createdTime,
       w.priority, w.processInstanceId, w.choice,
       pi.label AS processInstanceLabel, pi.title AS processInstanceTitle,
       pd.label AS processDefinitionLabel, pd.templateIdentifier
FROM WorkItem w
JOIN ProcessInstance pi ON pi.processInstanceId = w.processInstanceId
JOIN ProcessDefinition pd ON pd.processDefinitionId = pi.processDefinitionId;

-- Work item lists and the process locator. The work item columns carry a workItem prefix so
-- they stay unambiguous when the view is joined with ActivityInstance.
CREATE OR REPLACE VIEW WorkItemListView AS
SELECT w.workItemId, w.activityInstanceId AS workItemActivityInstanceId,
       w.responsible AS workItemResponsible, w.state AS workItemState, w.label AS workItemLabel,
       w.createdTime AS workItemCreatedTime, w.priority AS workItemPriority, w.choice AS workItemChoice,
       pi.processInstanceId, pi.label AS processInstanceLabel, pi.title AS processInstanceTitle,
       pi.state AS processInstanceState, pi.initiator AS processInstanceInitiator,
       pi.priority AS processInstancePriority, pi.createdTime AS processInstanceCreatedTime,
       pd.processDefinitionId, pd.label AS processDefinitionLabel, pd.templateIdentifier
FROM WorkItem w
JOIN ProcessInstance pi ON pi.processInstanceId = w.processInstanceId
JOIN ProcessDefinition pd ON pd.processDefinitionId = pi.processDefinitionId;

-- Completed work items: a choice deletes its activity's work items and leaves its history row
-- (event code 2, type "<arrow label>:<work item id>", consumer the activity instance), state 4.
CREATE OR REPLACE VIEW CompletedWorkItemListView AS
SELECT CAST(SUBSTRING(h.eventType, LOCATE(':', h.eventType) + 1) AS BIGINT) AS workItemId,
       h.consumerId AS workItemActivityInstanceId, h.responsible AS workItemResponsible,
       4 AS workItemState, ad.label AS workItemLabel, h.createdTime AS workItemCreatedTime,
       pi.priority AS workItemPriority, SUBSTRING(h.eventType, 1, LOCATE(':', h.eventType) - 1) AS workItemChoice,
       pi.processInstanceId, pi.label AS processInstanceLabel, pi.title AS processInstanceTitle,
       pi.state AS processInstanceState, pi.initiator AS processInstanceInitiator,
       pi.priority AS processInstancePriority, pi.createdTime AS processInstanceCreatedTime,
       pd.processDefinitionId, pd.label AS processDefinitionLabel, pd.templateIdentifier
FROM History h
JOIN ActivityInstance ai ON ai.activityInstanceId = h.consumerId
JOIN ActivityDefinition ad ON ad.activityDefinitionId = ai.activityDefinitionId
JOIN ProcessInstance pi ON pi.processInstanceId = h.processInstanceId
JOIN ProcessDefinition pd ON pd.processDefinitionId = pi.processDefinitionId
WHERE h.eventCode = 2 AND h.consumerType = 3 AND REGEXP_LIKE(h.eventType, ':[0-9]+$');

-- The same, once per user defined attribute of the instance.
CREATE OR REPLACE VIEW WorkItemUdaListView AS
SELECT l.*, u.udaName, u.udaType, u.intValue AS udaIntValue, u.longValue AS udaLongValue,
       u.floatValue AS udaFloatValue, u.stringValue AS udaStringValue, u.booleanValue AS udaBooleanValue
FROM WorkItemListView l
JOIN UdaValues u ON u.processInstanceId = l.processInstanceId;
