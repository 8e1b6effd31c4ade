-- Schema of the perimeters module (PostgreSQL). Loading it again leaves existing tables alone.
create table if not exists sandre_code (field varchar not null, code integer not null, name varchar not null, primary key (field, code));

create table if not exists perimeters_folder (folderid serial primary key, name varchar not null, updatelogin varchar, updatedate timestamp);

create table if not exists perimeter (
  perimeterid serial primary key,
  folderid integer not null references perimeters_folder on delete cascade,
  perimetertype integer, name varchar, updatelogin varchar, updatedate timestamp);

create table if not exists owner_group (groupid serial primary key, communalaccount varchar not null, citycode varchar not null);

create table if not exists perimeter_parcel (
  parcelid serial primary key,
  folderid integer not null,
  perimeterid integer not null references perimeter on delete cascade,
  citycode varchar not null, section varchar not null, number varchar not null,
  groupid integer not null references owner_group, updatelogin varchar, updatedate timestamp);

create table if not exists private_owner (id serial primary key, groupid integer not null references owner_group on delete cascade, name varchar not null, birthdate timestamp);

create table if not exists company_owner (id serial primary key, groupid integer not null references owner_group on delete cascade, name varchar not null);

create table if not exists mortgage (id serial primary key, publicationnumber varchar not null, citycode varchar not null);

create table if not exists deed (
  mortgageid integer not null references mortgage on delete cascade,
  privateownerid integer references private_owner on delete cascade,
  companyownerid integer references company_owner on delete cascade);

create table if not exists perimeter_folder_event (
  eventid serial primary key,
  folderid integer not null references perimeters_folder on delete cascade,
  eventdate timestamp not null, comment varchar not null, login varchar not null, updatedate timestamp not null);
