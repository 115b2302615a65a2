#!/bin/sh
# learn-ham.sh <sa dir> <message file>: SAAdmin.learnHam runs it for each message a user marks
# as not spam. The message joins the ham corpus <sa dir>/ham.
mkdir -p "$1/ham" && cp "$2" "$1/ham/"
