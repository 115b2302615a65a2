-- The tables of the database account mode (USER_AUTH_TYPE AUTHCENTER), with the domain root and
-- its administrator postmaster (password postmaster) as in conf/domains.xml and accounts/root.
create table domains (
  name varchar(255) not null primary key,
  helodomain varchar(255),
  bdefault varchar(8),
  enablereg varchar(8),
  users int,
  license varchar(255),
  modifytime bigint,
  enable varchar(8),
  enable_smtp varchar(8),
  enable_pop3 varchar(8),
  enable_imap4 varchar(8),
  enable_webaccess varchar(8),
  enable_localdomain varchar(8),
  max_mailbox_size int,
  max_mailbox_msgs int,
  total_mailbox_size int,
  notetime varchar(255),
  noteaddress varchar(255),
  state int,
  notesetdisable varchar(8)
);

create table account (
  domain varchar(255) not null,
  username varchar(64) not null,
  tpassword varchar(255),
  usertype varchar(8),
  enable varchar(8),
  enable_smtp varchar(8),
  enable_pop3 varchar(8),
  enable_imap4 varchar(8),
  enable_webaccess varchar(8),
  enable_localdomain varchar(8),
  enable_sms varchar(8),
  max_mailbox_size int,
  max_mailbox_msgs int,
  modifytime bigint,
  primary key (domain, username)
);

create table profile (
  domain varchar(255) not null,
  username varchar(64) not null,
  first_name varchar(255),
  last_name varchar(255),
  organiztion varchar(255),
  department varchar(255),
  address varchar(255),
  city varchar(255),
  postalcode varchar(255),
  telephone varchar(255),
  mobile varchar(255),
  state_province varchar(255),
  country varchar(255),
  items int,
  primary key (domain, username)
);

create table signature (
  domain varchar(255) not null,
  username varchar(64) not null,
  name varchar(255),
  content blob
);

create table tgroup (
  domain varchar(255) not null,
  username varchar(64) not null,
  realname varchar(255),
  receivecond text,
  remaincopy varchar(8),
  replacercpt varchar(8),
  users text,
  primary key (domain, username)
);

insert into domains (name, helodomain, bdefault, enablereg, users, license, modifytime, enable, enable_smtp, enable_pop3, enable_imap4, enable_webaccess, enable_localdomain, max_mailbox_size, max_mailbox_msgs, total_mailbox_size, notetime, noteaddress, state, notesetdisable)
  values ('root', 'mail.root', 'false', 'false', -1, '', 1765497600000, 'true', 'true', 'true', 'true', 'true', 'false', -1, -1, -1, '', '', 1, 'false');

insert into account (domain, username, tpassword, usertype, enable, enable_smtp, enable_pop3, enable_imap4, enable_webaccess, enable_localdomain, enable_sms, max_mailbox_size, max_mailbox_msgs, modifytime)
  values ('root', 'postmaster', 'cG9zdG1hc3Rlcg==', 'U', 'true', 'true', 'true', 'true', 'true', 'false', 'false', -1, -1, 1765497600000);
