-- Lormedex database schema for Oracle 10g with XML DB. Run it as the Lormedex database user, e.g.
-- with SQL*Plus: @lormedex-schema.sql
-- Before, as DBA, make the folder holding the metadata XSDs (dgmetadata.xsd, filemetadata.xsd,
-- varmetadata.xsd, wfmetadata.xsd) readable as the directory object LORMEDEX_CONF:
--   CREATE DIRECTORY LORMEDEX_CONF AS '<folder of the XSDs>';
--   GRANT READ ON DIRECTORY LORMEDEX_CONF TO <Lormedex database user>;
-- Names in double quotes are case sensitive; the others are stored in upper case.

-- Users, their certificates, groups and membership
CREATE TABLE Users (
  UserID VARCHAR2(255) NOT NULL,
  CONSTRAINT Users_PK PRIMARY KEY (UserID)
);

CREATE TABLE UserCertificates (
  UserID VARCHAR2(255) NOT NULL,
  CertificateSubject VARCHAR2(1000) NOT NULL,
  CONSTRAINT UserCertificates_PK PRIMARY KEY (CertificateSubject),
  CONSTRAINT UserCertificates_User_FK FOREIGN KEY (UserID) REFERENCES Users (UserID)
);

CREATE TABLE UserGroup (
  GroupID VARCHAR2(255) NOT NULL,
  CONSTRAINT UserGroup_PK PRIMARY KEY (GroupID)
);

CREATE TABLE MemberOf (
  UserID VARCHAR2(255) NOT NULL,
  GroupID VARCHAR2(255) NOT NULL,
  CONSTRAINT MemberOf_PK PRIMARY KEY (UserID, GroupID),
  CONSTRAINT MemberOf_User_FK FOREIGN KEY (UserID) REFERENCES Users (UserID),
  CONSTRAINT MemberOf_Group_FK FOREIGN KEY (GroupID) REFERENCES UserGroup (GroupID)
);

-- Access to data: one permission per user (group) and data ID
CREATE TABLE UserAccess (
  UserID VARCHAR2(255) NOT NULL,
  DataID VARCHAR2(255) NOT NULL,
  Permission VARCHAR2(10) NOT NULL,
  CONSTRAINT UserAccess_PK PRIMARY KEY (UserID, DataID),
  CONSTRAINT UserAccess_User_FK FOREIGN KEY (UserID) REFERENCES Users (UserID),
  CONSTRAINT UserAccess_Permission_CK CHECK (Permission IN ('OWNER', 'READ'))
);

CREATE TABLE GroupAccess (
  GroupID VARCHAR2(255) NOT NULL,
  DataID VARCHAR2(255) NOT NULL,
  Permission VARCHAR2(10) NOT NULL,
  CONSTRAINT GroupAccess_PK PRIMARY KEY (GroupID, DataID),
  CONSTRAINT GroupAccess_Group_FK FOREIGN KEY (GroupID) REFERENCES UserGroup (GroupID),
  CONSTRAINT GroupAccess_Permission_CK CHECK (Permission IN ('READ'))
);

-- Who may read what: owners and readers, directly or through a group
CREATE OR REPLACE VIEW ReadAccessView (UserID, DataID) AS
  SELECT UserID, DataID FROM UserAccess WHERE Permission IN ('OWNER', 'READ')
  UNION
  SELECT MemberOf.UserID, GroupAccess.DataID FROM MemberOf, GroupAccess
  WHERE MemberOf.GroupID = GroupAccess.GroupID AND GroupAccess.Permission = 'READ';

-- Where the archived files are
CREATE TABLE FileLocation (
  fileID VARCHAR2(255) NOT NULL,
  server VARCHAR2(255) NOT NULL,
  fullPath VARCHAR2(2000) NOT NULL,
  status VARCHAR2(255),
  message VARCHAR2(4000),
  logTime DATE NOT NULL
);
CREATE INDEX FileLocation_File_IX ON FileLocation (fileID);

-- Data marked for deletion
CREATE TABLE MarkedForDelete (
  DataID VARCHAR2(255) NOT NULL,
  MarkDate DATE NOT NULL,
  CONSTRAINT MarkedForDelete_PK PRIMARY KEY (DataID)
);

-- The kind of each metadata ID
CREATE TABLE MetadataType (
  ID VARCHAR2(255) NOT NULL,
  DataType VARCHAR2(20) NOT NULL,
  CONSTRAINT MetadataType_PK PRIMARY KEY (ID),
  CONSTRAINT MetadataType_DataType_CK CHECK (DataType IN ('datagroup', 'file', 'varmeta', 'workflow', 'monitor'))
);

-- Metadata: one column per standard element, the custom metadata in "xmlData"
CREATE TABLE DGMetadata (
  "ID" VARCHAR2(255) NOT NULL,
  "userID" VARCHAR2(255) NOT NULL,
  "archiveDate" DATE NOT NULL,
  "datagroupname" VARCHAR2(1000),
  "comment" VARCHAR2(4000),
  "version" VARCHAR2(255),
  "xmlData" XMLType,
  CONSTRAINT DGMetadata_PK PRIMARY KEY ("ID")
);

CREATE TABLE FileMetadata (
  "ID" VARCHAR2(255) NOT NULL,
  "userID" VARCHAR2(255) NOT NULL,
  "archiveDate" DATE NOT NULL,
  "localName" VARCHAR2(1000),
  "byteSize" NUMBER,
  "format" VARCHAR2(255),
  "createDate" DATE,
  "comment" VARCHAR2(4000),
  "version" VARCHAR2(255),
  "xmlData" XMLType,
  CONSTRAINT FileMetadata_PK PRIMARY KEY ("ID")
);

CREATE TABLE VarMetadata (
  "ID" VARCHAR2(255) NOT NULL,
  "userID" VARCHAR2(255) NOT NULL,
  "archiveDate" DATE NOT NULL,
  "comment" VARCHAR2(4000),
  "version" VARCHAR2(255),
  "xmlData" XMLType,
  CONSTRAINT VarMetadata_PK PRIMARY KEY ("ID")
);

CREATE TABLE WFMetadata (
  "ID" VARCHAR2(255) NOT NULL,
  "userID" VARCHAR2(255) NOT NULL,
  "archiveDate" DATE NOT NULL,
  "workflowName" VARCHAR2(1000),
  "comment" VARCHAR2(4000),
  "version" VARCHAR2(255),
  "xmlData" XMLType,
  CONSTRAINT WFMetadata_PK PRIMARY KEY ("ID")
);

-- The variables themselves, under the ID of their VarMetadata row
CREATE TABLE VarData (
  "VARID" VARCHAR2(255) NOT NULL,
  "DATA" XMLType,
  CONSTRAINT VarData_PK PRIMARY KEY ("VARID")
);

-- Links of data to datagroups and workflow templates (child, parent)
CREATE TABLE File_Datagroup (
  FileID VARCHAR2(255) NOT NULL,
  DatagroupID VARCHAR2(255) NOT NULL,
  CONSTRAINT File_Datagroup_PK PRIMARY KEY (FileID, DatagroupID),
  CONSTRAINT File_Datagroup_File_FK FOREIGN KEY (FileID) REFERENCES FileMetadata ("ID"),
  CONSTRAINT File_Datagroup_DG_FK FOREIGN KEY (DatagroupID) REFERENCES DGMetadata ("ID")
);

CREATE TABLE Var_Datagroup (
  VarID VARCHAR2(255) NOT NULL,
  DatagroupID VARCHAR2(255) NOT NULL,
  CONSTRAINT Var_Datagroup_PK PRIMARY KEY (VarID, DatagroupID),
  CONSTRAINT Var_Datagroup_Var_FK FOREIGN KEY (VarID) REFERENCES VarMetadata ("ID"),
  CONSTRAINT Var_Datagroup_DG_FK FOREIGN KEY (DatagroupID) REFERENCES DGMetadata ("ID")
);

CREATE TABLE Datagroup_Datagroup (
  ChildID VARCHAR2(255) NOT NULL,
  ParentID VARCHAR2(255) NOT NULL,
  CONSTRAINT Datagroup_Datagroup_PK PRIMARY KEY (ChildID, ParentID),
  CONSTRAINT Datagroup_Datagroup_Child_FK FOREIGN KEY (ChildID) REFERENCES DGMetadata ("ID"),
  CONSTRAINT Datagroup_Datagroup_Parent_FK FOREIGN KEY (ParentID) REFERENCES DGMetadata ("ID")
);

CREATE TABLE File_WFTemplate (
  FileID VARCHAR2(255) NOT NULL,
  WFTemplateID VARCHAR2(255) NOT NULL,
  CONSTRAINT File_WFTemplate_PK PRIMARY KEY (FileID, WFTemplateID),
  CONSTRAINT File_WFTemplate_File_FK FOREIGN KEY (FileID) REFERENCES FileMetadata ("ID"),
  CONSTRAINT File_WFTemplate_WF_FK FOREIGN KEY (WFTemplateID) REFERENCES WFMetadata ("ID")
);

CREATE TABLE Var_WFTemplate (
  VarID VARCHAR2(255) NOT NULL,
  WFTemplateID VARCHAR2(255) NOT NULL,
  CONSTRAINT Var_WFTemplate_PK PRIMARY KEY (VarID, WFTemplateID),
  CONSTRAINT Var_WFTemplate_Var_FK FOREIGN KEY (VarID) REFERENCES VarMetadata ("ID"),
  CONSTRAINT Var_WFTemplate_WF_FK FOREIGN KEY (WFTemplateID) REFERENCES WFMetadata ("ID")
);

-- A datagroup follows at most one workflow template
CREATE TABLE Datagroup_WFTemplate (
  DatagroupID VARCHAR2(255) NOT NULL,
  WFTemplateID VARCHAR2(255) NOT NULL,
  CONSTRAINT Datagroup_WFTemplate_PK PRIMARY KEY (DatagroupID),
  CONSTRAINT Datagroup_WFTemplate_DG_FK FOREIGN KEY (DatagroupID) REFERENCES DGMetadata ("ID"),
  CONSTRAINT Datagroup_WFTemplate_WF_FK FOREIGN KEY (WFTemplateID) REFERENCES WFMetadata ("ID")
);

-- Job monitoring: each monitored datagroup with its per-user job index
CREATE TABLE JobMonitorIndex (
  ID VARCHAR2(255) NOT NULL,
  UserID VARCHAR2(255) NOT NULL,
  JobIndex NUMBER NOT NULL,
  CONSTRAINT JobMonitorIndex_PK PRIMARY KEY (ID),
  CONSTRAINT JobMonitorIndex_UK UNIQUE (UserID, JobIndex),
  CONSTRAINT JobMonitorIndex_DG_FK FOREIGN KEY (ID) REFERENCES DGMetadata ("ID")
);

CREATE OR REPLACE VIEW JobMonitorView AS
  SELECT DGMetadata.*, JobMonitorIndex.JobIndex
  FROM DGMetadata, JobMonitorIndex
  WHERE JobMonitorIndex.ID = DGMetadata."ID";

-- The number in a text, NULL when the text is not a number
CREATE OR REPLACE FUNCTION get_number(value IN VARCHAR2) RETURN NUMBER IS
BEGIN
  RETURN TO_NUMBER(value);
EXCEPTION
  WHEN VALUE_ERROR OR INVALID_NUMBER THEN
    RETURN NULL;
END;
/

-- The metadata XML schemas in XML DB (user_xml_schemas), under the URL head of ServerQuerySchema.xml
BEGIN
  DBMS_XMLSCHEMA.registerSchema(SCHEMAURL => 'http://www.example.org/lormedex/xsd/dgmetadata.xsd',
    SCHEMADOC => bfilename('LORMEDEX_CONF', 'dgmetadata.xsd'), LOCAL => TRUE, GENTYPES => FALSE, GENTABLES => FALSE,
    CSID => nls_charset_id('AL32UTF8'));
  DBMS_XMLSCHEMA.registerSchema(SCHEMAURL => 'http://www.example.org/lormedex/xsd/filemetadata.xsd',
    SCHEMADOC => bfilename('LORMEDEX_CONF', 'filemetadata.xsd'), LOCAL => TRUE, GENTYPES => FALSE, GENTABLES => FALSE,
    CSID => nls_charset_id('AL32UTF8'));
  DBMS_XMLSCHEMA.registerSchema(SCHEMAURL => 'http://www.example.org/lormedex/xsd/varmetadata.xsd',
    SCHEMADOC => bfilename('LORMEDEX_CONF', 'varmetadata.xsd'), LOCAL => TRUE, GENTYPES => FALSE, GENTABLES => FALSE,
    CSID => nls_charset_id('AL32UTF8'));
  DBMS_XMLSCHEMA.registerSchema(SCHEMAURL => 'http://www.example.org/lormedex/xsd/wfmetadata.xsd',
    SCHEMADOC => bfilename('LORMEDEX_CONF', 'wfmetadata.xsd'), LOCAL => TRUE, GENTYPES => FALSE, GENTABLES => FALSE,
    CSID => nls_charset_id('AL32UTF8'));
END;
/
