#!/bin/sh
# learn-spam.sh <sa dir> <message file>: SAAdmin.learnSpam runs it for each message a user marks
# as spam. The message joins the spam corpus <sa dir>/spam.
mkdir -p "$1/spam" && cp "$2" "$1/spam/"
