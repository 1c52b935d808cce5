<cfinterface></cfinterface>
