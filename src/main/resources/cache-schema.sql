create table CACHE (
  ID_CACHE bigint auto_increment primary key,
  TYPE varchar(255) not null,
  DATE bigint not null
);
