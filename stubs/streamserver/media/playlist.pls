[playlist]
NumberOfEntries=1
File1=live
Title1=Live Radio Stream
Length1=-1
Version=2
