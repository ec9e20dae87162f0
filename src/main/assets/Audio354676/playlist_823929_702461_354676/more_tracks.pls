[playlist]
File1=track3.ogg
Title1=Track 3
File2=track4.ogg
Title2=Track 4
NumberOfEntries=2
Version=2
